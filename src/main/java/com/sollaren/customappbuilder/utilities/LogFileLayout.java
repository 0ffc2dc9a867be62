/*
 * Sets up Logback file logging under the app's internal files directory and supplies the block of
 * device and build details written at the top of each log file. initLogging stops the shared
 * logger context, optionally moves non-zip logs from external storage into the internal log
 * directory and clears old ones, then reconfigures Logback from an XML asset whose ${DATA_DIR}
 * placeholder becomes that directory, and restarts it. The header lives in static fields shared by
 * initHeader, setDeviceId and getFileHeader. It carries a device-ID placeholder until setDeviceId
 * swaps in the real value.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.crash.report.core.CrashReporter;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.sollaren.customappbuilder.main.MainApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class LogFileLayout extends PatternLayout {

    /**
     * Tag for android.util.Log, which is used here directly because Logback may be stopped or not
     * yet configured while these methods run.
     */
    private static String TAG = LogFileLayout.class.getSimpleName();

    private static String logPath = "/logs";
    private static String LOG_PATH_MACRO = "${DATA_DIR}";
    private static String CONFIG_FILE_NAME = "logback_config.xml";
    private static String header;
    private static String fancyHeader;
    /**
     * Placeholder written into the header by initHeader; setDeviceId later replaces it in both
     * header strings.
     */
    private static final String DEVICE_ID = "[DEVICE_ID]";

    public static String DEBUG_LOG_ZIP_FILE_NAME = "debug.log.zip";

    /**
     * Deletes every entry in the directory except those whose name ends in "zip", so zipped debug
     * logs such as DEBUG_LOG_ZIP_FILE_NAME survive; a missing directory gives a null listing and
     * nothing happens.
     */
    private static void deleteExistingLogFiles(String dirPath) {
        File directory = new File(dirPath);

        File[] files = directory.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {

                if (files[i].getName().endsWith("zip"))
                    continue;

                files[i].delete();
            }
        }
    }

    /**
     * Falls back to the internal files directory when external storage is unavailable, in which
     * case the result equals getLogStorageDir and moveLogFilesFromExternalToInternal skips the
     * move.
     */
    public static String getExternalLogStorageDir(Context context) {
        File filesDir = context.getExternalFilesDir(null);
        if (filesDir != null)
            return filesDir.getAbsolutePath() + logPath;
        else
            return context.getFilesDir().getAbsolutePath() + logPath;
    }

    /**
     * Builds the header lazily on first use; an empty string counts as not yet built.
     */
    public static String getHeader(Context context) {
        if (TextUtils.isEmpty(header)){
            initHeader(context);
        }
        return header;
    }

    public static String getLogStorageDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + logPath;
    }

    /**
     * Builds one "label: value" line per item and keeps it in header; fancyHeader is the same text
     * framed by lines of asterisks. Calling this again after setDeviceId brings back the
     * placeholder.
     */
    public static void initHeader(Context context){
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Runtime runtime = Runtime.getRuntime();

            Bundle metaData = Utilities.getManifesetMetadata(context);

            StringBuilder sb = new StringBuilder();
            sb.append(String.format(Locale.US, "CAB Ver: %s\n", Utilities.getAppVersion(context)));
            sb.append(String.format(Locale.US, "Model: %s %s %s\n", Build.MANUFACTURER, Build.BRAND, Build.MODEL));
            sb.append(String.format(Locale.US, "Android Ver: %s\n", Build.VERSION.RELEASE));
            sb.append(String.format(Locale.US, "Google Play Svcs Ver: %s\n", Utilities.getPlayServicesVersion(context)));
            sb.append(String.format(Locale.US, "Google Play Svcs Lib Ver: %s\n", Utilities.getPlayServicesLibraryVersion(context)));
            sb.append(String.format(Locale.US, "Device ID: %s\n", DEVICE_ID));
            sb.append(String.format(Locale.US, "Device Rooted: %s\n", SecurityManager.checkDeviceRooted(context) == 1));
            sb.append(String.format(Locale.US, "App Signature Valid: %s\n", SecurityManager.checkAppSignature(context) == 0));
            sb.append(String.format(Locale.US, "Play Store Install: %s\n", SecurityManager.checkAppInstaller(context) == 0));
            sb.append(String.format(Locale.US, "Emulator: %s\n", SecurityManager.checkEmulator() == 1));
            sb.append(String.format(Locale.US, "Build Tag: %s\n", metaData.getString("BUILD_TAG")));
            sb.append(String.format(Locale.US, "GIT Commit: %s\n", metaData.getString("GIT_COMMIT")));
            sb.append(String.format(Locale.US, "GIT Branch: %s\n", metaData.getString("GIT_BRANCH")));
            sb.append(String.format(Locale.US, "Build Variant: %s\n", metaData.getString("BUILD_VARIANT")));
            // Memory figures are captured once, when the header is built, not when each log file
            // is opened.
            sb.append(String.format(Locale.US, "Free Memory: %d\n", runtime.freeMemory()));
            sb.append(String.format(Locale.US, "Total Memory: %d\n", runtime.totalMemory()));
            sb.append(String.format(Locale.US, "Max Heap Size: %d\n", runtime.maxMemory()));
            sb.append(String.format(Locale.US, "Memory Class: %d\n", activityManager.getMemoryClass()));

            header = sb.toString();

            header += String.format(Locale.US, "Large Memory Class: %d\n", activityManager.getLargeMemoryClass());

        } catch (PackageManager.NameNotFoundException e) {
            // If package lookup fails, the header becomes the exception text, so the log still
            // opens with a readable explanation.
            header = e.toString();
        }

        fancyHeader = "****************************************\n" +
                header +
                "****************************************";
    }

    /**
     * Order matters: logging is stopped before files are moved or deleted so no appender is still
     * writing to them, and started only after the new configuration and header are ready.
     */
    public static void initLogging(Context context, boolean deleteExistingLogs, boolean copyExternalToInternal) {
        try {

            android.util.Log.d(TAG, "initLogging(): Start");

            // Logs always go to internal storage; external storage is only a source for migrating
            // older files.
            String logStorageDir = LogFileLayout.getLogStorageDir(context);

            LoggerContext loggerCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerCtx.stop();

            boolean migrated = false;
            if (copyExternalToInternal) {
                migrated = moveLogFilesFromExternalToInternal(logStorageDir, getExternalLogStorageDir(context));
            }

            if (deleteExistingLogs) {
                deleteExistingLogFiles(logStorageDir);
            }

            loggerCtx.reset();

            String xmlConfig = Utilities.readStringAsset(CONFIG_FILE_NAME, context.getAssets());
            // Points every appender path in the XML asset at the internal log directory, for
            // example "${DATA_DIR}/app.log" becomes "<filesDir>/logs/app.log".
            xmlConfig = xmlConfig.replace(LOG_PATH_MACRO, logStorageDir);

            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerCtx);
            configurator.doConfigure(new ByteArrayInputStream(xmlConfig.getBytes()));

            // Rebuilt before start so getFileHeader returns current device details when appenders
            // open their files.
            initHeader(context);

            loggerCtx.start();

            // Written only after start, so the migration notice lands in the freshly configured
            // log.
            if (migrated)
                loggerCtx.getLogger(LogFileLayout.class).debug("*** Debug log files moved from external to internal storage ***");


            android.util.Log.d(TAG, "initLogging(): End");

        } catch (IOException | JoranException e) {
            e.printStackTrace();
            CrashReporter.handler.handleNonFatal(e);
        }
    }

    /**
     * Returns true if at least one non-zip file was moved. A failed copy is only logged; the
     * source is kept and not counted.
     */
    private static boolean moveLogFilesFromExternalToInternal(String internalLogDir, String externalLogDir) {

        boolean filesMoved = false;
        File sourceDir = new File(externalLogDir);
        File targetDir = new File(internalLogDir);


        File[] files = sourceDir.listFiles();

        // Also skips the move when both paths are the same, which happens when external storage
        // fell back to the internal directory, so a file is never copied onto itself.
        if (files != null && !internalLogDir.equals(externalLogDir)) {
            for (int i = 0; i < files.length; i++) {
                File outputFile = new File(targetDir, files[i].getName());

                if (files[i].getName().endsWith("zip"))
                    continue;

                android.util.Log.d(TAG, "moveLogFilesFromExternalToInternal(): " + files[i].getAbsolutePath());

                try {
                    Utilities.copyFile(files[i], outputFile);
                } catch (IOException e) {
                    android.util.Log.d(TAG, e.toString());
                    continue;
                }

                // The source is deleted only after a successful copy, so a file is never lost
                // mid-move.
                files[i].delete();

                filesMoved = true;
            }
        }

        return filesMoved;

    }

    /**
     * Does nothing until the header exists; call it after initHeader or initLogging or the ID is
     * dropped.
     */
    public static void setDeviceId(String deviceId) {
        if (header != null){
            header = header.replace(DEVICE_ID, deviceId);
            if (fancyHeader != null)
                fancyHeader = fancyHeader.replace(DEVICE_ID, deviceId);
        }
    }

    /**
     * Stops and resets the shared logger context, closing log files; logging stays off until
     * initLogging runs again.
     */
    public static void stopLogging(Context context) {
        LoggerContext loggerCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerCtx.stop();

        loggerCtx.reset();
    }

    /**
     * Logback writes this text at the top of each log file; it is built from the application
     * context if it is still empty.
     */
    @Override
    public String getFileHeader() {

        if (TextUtils.isEmpty(fancyHeader))
            initHeader(MainApp.getAppContext());

        return fancyHeader;
    }

    @Override
    public String getPresentationHeader() {
        return null;
    }
}
