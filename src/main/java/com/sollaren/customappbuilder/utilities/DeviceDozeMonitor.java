/*
 * Broadcast receiver that logs each entry into and exit from deep and light Doze with its times,
 * and posts a notification when deep Doze ends. start registers it on the application context for
 * both idle actions and stores that context, which getPowerManagerStatus and stop rely on, so
 * start must run first. stop unregisters it, and repeated start or stop calls are ignored. Each
 * broadcast reads the current idle state from PowerManager rather than from the intent.
 */
package com.sollaren.customappbuilder.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.att.workforcemanager.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDozeMonitor extends BroadcastReceiver {

    private static final String ACTION_DEVICE_IDLE_MODE_CHANGED = "android.os.action.DEVICE_IDLE_MODE_CHANGED";
    private static final String ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED = "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED";

    private static final Logger Log = LoggerFactory.getLogger(DeviceDozeMonitor.class);

    private static DeviceDozeMonitor instance = null;
    /**
     * Prints month/day/year and a 12-hour clock with AM or PM, in US English.
     */
    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy h:mm:ss a").withLocale(Locale.US);
    /**
     * Zero fields are still printed, and suffixes are plural unless the value is 1, so one hour
     * and five seconds prints as "1 hr 0 mins 5 secs".
     */
    private final PeriodFormatter ptf = new PeriodFormatterBuilder()
            .printZeroAlways()
            .appendHours().appendSuffix(" hr", " hrs").appendSeparator(" ")
            .appendMinutes().appendSuffix(" min", " mins").appendSeparator(" ")
            .appendSeconds().appendSuffix(" sec", " secs")
            .toFormatter();
    private Context context;
    private boolean started = false;
    /**
     * Start of the current or last deep Doze; the stop field below is cleared on entry and set on
     * exit, so it is null while dozing.
     */
    private DateTime deepDozeStart;
    private DateTime deepDozeStop;
    private DateTime lightDozeStart;
    private DateTime lightDozeStop;

    private DeviceDozeMonitor() {}

    public static synchronized DeviceDozeMonitor getInstance() {

        if (null == instance) {
            instance = new DeviceDozeMonitor();
        }

        return instance;
    }

    /**
     * Snapshot of the three idle flags; all of them stay false when the power service is
     * unavailable.
     */
    private PowerManagerStatus getPowerManagerStatus() {
        PowerManagerStatus pmStatus = new PowerManagerStatus();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pmStatus.isDeviceIdleMode = pm.isDeviceIdleMode();
            pmStatus.isLightDeviceIdleMode = isLightDeviceIdleMode(pm);
            pmStatus.isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations("com.att.workforcemanager");
        }

        return pmStatus;
    }

    // PowerManager.isLightDeviceIdleMode() is hidden, so it is called via reflection
    public boolean isLightDeviceIdleMode(PowerManager pm) {
        // Stays false when the method is missing or the call fails; the error is logged instead of
        // thrown.
        boolean result = false;
        if (pm != null) {
            try {
                Method method = pm.getClass().getDeclaredMethod("isLightDeviceIdleMode");
                result = (Boolean) method.invoke(pm);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                Log.error("isLightDeviceIdleMode(): ", e);
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Stops here unless Utilities.validateIntentAction accepts the intent against the two idle
        // actions.
        if (!Utilities.validateIntentAction(intent, null, new String[] {ACTION_DEVICE_IDLE_MODE_CHANGED, ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED})) {
            return;
        }

        PowerManagerStatus pmStatus = getPowerManagerStatus();
        boolean isDeepDozeTransition = intent.getAction().equals(ACTION_DEVICE_IDLE_MODE_CHANGED);
        // A light broadcast checks only the light flag, and a deep broadcast checks only the deep
        // flag.
        boolean doze = isDeepDozeTransition ? pmStatus.isDeviceIdleMode : pmStatus.isLightDeviceIdleMode;
        if (doze) {
            if (!isDeepDozeTransition) {
                lightDozeStart = DateTime.now();
                lightDozeStop = null;
            } else {
                deepDozeStart = DateTime.now();
                deepDozeStop = null;
            }
        } else {
            if (!isDeepDozeTransition) {
                lightDozeStop = DateTime.now();
            } else {
                deepDozeStop = DateTime.now();
            }
        }

        // On entry the stop time is null, and the log line below then shows N/A in place of the
        // computed length.
        Period length = new Period(isDeepDozeTransition ? deepDozeStart : lightDozeStart, isDeepDozeTransition ? deepDozeStop : lightDozeStop);
        String duration = ptf.print(length);
        Log.warn("Dozing: {} Type: {} Start: {} Stop: {} Length: {} IgnBatOpt: {} Action: {}", doze, isDeepDozeTransition ? "Deep" : "Light", dtf.print(isDeepDozeTransition ? deepDozeStart : lightDozeStart), doze ? "N/A" : dtf.print(isDeepDozeTransition ? deepDozeStop : lightDozeStop), doze ? "N/A" : duration, pmStatus.isIgnoringBatteryOptimizations, intent.getAction());

        // The notification goes out only when deep Doze ends and carries deepDozeStop as its time,
        // which was set just above in that case.
        if (isDeepDozeTransition && !doze) {
            NotificationMgr.createNotification(
                    context,
                    1004,
                    context.getString(R.string.app_name),
                    context.getString(R.string.doze_message1),
                    context.getString(R.string.doze_message2),
                    true,
                    false,
                    true,
                    deepDozeStop.getMillis(),
                    true,
                    "cab_low_importance_channel",
                    null);
        }
    }

    public void start(Context context) {
        if (!started) {
            Log.debug("Starting device doze monitor");
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_DEVICE_IDLE_MODE_CHANGED);
            filter.addAction(ACTION_LIGHT_DEVICE_IDLE_MODE_CHANGED);
            // The receiver is registered, and later unregistered, on the same application context,
            // which is stored next.
            context.getApplicationContext().registerReceiver(this, filter);
            this.context = context.getApplicationContext();
            started = true;
        }
    }

    public void stop() {
        if (started) {
            Log.debug("Stopping device doze monitor");
            context.unregisterReceiver(this);
            started = false;
        }
    }

    private static class PowerManagerStatus {
        private boolean isIgnoringBatteryOptimizations;
        private boolean isDeviceIdleMode;
        private boolean isLightDeviceIdleMode;
    }
}
