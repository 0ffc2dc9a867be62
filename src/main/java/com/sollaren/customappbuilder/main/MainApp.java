/*
 * Application class that sets up the app when the process starts. onCreate stores the instance in
 * a static field for global access. Quick setup then runs on the main thread: analytics, logging,
 * notification channels and monitors. A low-priority InitWorker thread does the database update,
 * data access, transport and jobs setup, and the logged-in tasks, then sets appStartupComplete and
 * sends APP_STARTUP_COMPLETE. Start and stop of the location service share the
 * locationServiceStarted flag, and binding fills locationService through
 * locationServiceConnection.
 */
package com.sollaren.customappbuilder.main;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.DataUpdater;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.location.LocationService;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.DeviceDozeMonitor;
import com.sollaren.customappbuilder.utilities.FileCleaner;
import com.sollaren.customappbuilder.utilities.LogFileLayout;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.NotificationMgr;
import com.sollaren.customappbuilder.utilities.SonimSentrifyManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.CustomProperties;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import net.danlew.android.joda.JodaTimeAndroid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApp extends Hilt_MainApp
{
    public static final String USERNAME = "USERNAME";
    public static final String USER_ID = "USER_ID";
    public static final String DEVICE_ID = "DEVICE_ID";

    /**
     * Set in onCreate to the application itself, so getAppContext and getInstance return null
     * before then.
     */
    private static Context context;
    /**
     * Created in init after logging is configured. It stays null when init is skipped.
     */
    private static Logger Log;
    /**
     * Assigned only by InitWorker, so static callers such as initAnalyticsWithCustomKeys must run
     * after that point.
     */
    private static IDataAccess dataAccess;

    private LocationService locationService;
    private ServiceConnection locationServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // A null binder leaves locationService unset.
            if (service != null)
            {
                Log.debug("Location service connected");
                locationService = ((LocationService.LocalBinder) service).getService();
                // The tracking schedule is checked only after a live service reference is held.
                dataAccess.checkTrackingSchedule();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Log.debug("Location service disconnected");
            locationService = null;
            // Clearing the flag lets a later startLocationService start and bind again.
            locationServiceStarted = false;
        }
    };

    private boolean appStartupComplete;
    private boolean locationServiceStarted;

    public MainApp()
    {
    }

    /**
     * Runs the slow startup steps off the main thread in a fixed order. Data access is fetched
     * after the database update, and the device ID reaches the log layout before the later steps
     * log anything.
     */
    private class InitWorker extends Thread
    {
        @Override
        public void run()
        {
            new DataUpdater(context, EncryptDecryptFactory.create()).update(); // Performs DB updates (if needed)
            dataAccess = DataAccess.getInstance();
            // Log layout needs the device ID
            LogFileLayout.setDeviceId(dataAccess.getDeviceId(context));
            new FileCleaner(context).clean();
            // Needs dataAccess, which was assigned a few lines above.
            initAnalyticsWithCustomKeys();
            TransportManager.getInstance().init(context);
            dataAccess.startFirebase(context, true);
            JobMgr.getInstance().init(context, dataAccess);
            // Runs before the completion flag is set, so the location service start is already
            // under way when listeners hear about startup.
            doLoggedInStartupTasks();
            // Set before the broadcast, so a splash that checks after the broadcast goes on at once.
            appStartupComplete = true;
            Broadcast.send(context, Broadcast.APP_STARTUP_COMPLETE);
        }
    }

    public static Context getAppContext()
    {
        return context;
    }

    /**
     * The cast holds because context stores this Application object. It returns null before
     * onCreate.
     */
    public static MainApp getInstance()
    {
        return (MainApp) context;
    }

    private void init(Application application)
    {
        // App Center initialization is done first
        initAnalyticsAndCrashReporting(application);
        // Initialize logging early
        LogFileLayout.initLogging(context, false, true);
        Log = LoggerFactory.getLogger(MainApp.class);
        Log.info("Starting CAB {}", Utilities.getAppVersion(this));
        JodaTimeAndroid.init(this);
        // Register with the Sonim Sentrify manager when supported
        if (SonimSentrifyManager.isSentrifySupported())
        {
            SonimSentrifyManager.register("com.att.workforcemanager");
        }
        // Create notification channels ASAP since they can be used any time
        NotificationMgr.createChannels(this);
        // Start some monitors ASAP
        DeviceDozeMonitor.getInstance().start(this);
        NetworkMonitor.getInstance().start(this);
        LocationMgr.INSTANCE.init(this, (LocationManager) getSystemService(LOCATION_SERVICE));
        // Kick off a thread to perform everything else
        Thread thread = new InitWorker();
        // Minimum priority keeps this worker from competing with the UI thread during launch.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Returns null until the binding connects, and again after a stop or disconnect.
     */
    public LocationService getLocationService()
    {
        return locationService;
    }

    /**
     * Reads the API key from the manifest meta-data. A missing key is raised as
     * NameNotFoundException so it shares the catch with a missing package. Either way only the
     * stack trace is printed and App Center is not started.
     */
    public void initAnalyticsAndCrashReporting(Application application)
    {
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String apiKey = ai.metaData.getString("com.sollaren.customappbuilder.analytics.API_KEY");
            if (apiKey == null)
            {
                throw new PackageManager.NameNotFoundException("Analytics/Crash API KEY key not found");
            }
            AppCenter.start(application, apiKey, Analytics.class, Crashes.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the user database is open. The device ID is always added to the custom
     * properties.
     */
    public static void initAnalyticsWithCustomKeys()
    {
        if (dataAccess.isUserDatabaseOpen())
        {
            CustomProperties custProps = new CustomProperties();
            String userId = dataAccess.getUserId();
            custProps.set(USER_ID, userId);
            AppCenter.setUserId(userId);
            if (BuildConfigUtils.isCabInternal()) // only add personal info for CAB internal
            {
                String username = dataAccess.getUserName();
                // Replaces the user ID set just above, so internal builds report the username as
                // the App Center user.
                AppCenter.setUserId(username);
                custProps.set(USERNAME, username);
            }
            custProps.set(DEVICE_ID, dataAccess.getDeviceId(context));
            AppCenter.setCustomProperties(custProps);
        }
    }

    public boolean isAppStartupComplete()
    {
        return appStartupComplete;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        MainApp.context = this;
        appStartupComplete = false;
        // When this check is true, init is skipped and Log and dataAccess stay null.
        if (!Utilities.isRoboUnitTest())
        {
            init(this);
        }
    }

    private void doLoggedInStartupTasks()
    {
        // Both conditions must hold. Otherwise no startup event is sent and the location service
        // is not started.
        if (dataAccess.isUserDatabaseOpen() && dataAccess.isLoggedIn())
        {
            dataAccess.updatePushRegIfAppWasUpdated();
            sendAppStartupEvent();
            startLocationService();
        }
    }

    private void sendAppStartupEvent()
    {
        // 70,000 ms (70 s) is the filter time passed to getLastKnownLocation for the startup
        // event's location.
        final long appStartupFilterTime = 70000L;
        Location lastKnown = LocationMgr.INSTANCE.getLastKnownLocation(this, appStartupFilterTime);
        EventData ed = EventData.createAppStartupEvent(lastKnown);
        dataAccess.submitEventData(ed, false);
    }

    /**
     * Synchronized with stopLocationService, so the flag and the start and bind steps cannot
     * interleave with an unbind from another thread. The flag prevents a second bind.
     */
    public synchronized void startLocationService()
    {
        if (!locationServiceStarted)
        {
            Log.debug("Starting location service");
            // Start the service (will start if not already started)
            Intent startIntent = new Intent(this, LocationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Androids 8+ must register as a foreground service and supply a notification
                startForegroundService(startIntent);
            }
            else
            {
                startService(startIntent);
            }
            // Bind to the service (will connect)
            bindService(startIntent, locationServiceConnection, BIND_AUTO_CREATE);
            // The flag is set before the connection callback arrives, so getLocationService can
            // still return null just after this call.
            locationServiceStarted = true;
        }
        else
        {
            Log.debug("Location service already started");
        }
    }

    /**
     * Unbinds before stopping the service. It clears locationService itself because an explicit
     * unbind does not trigger onServiceDisconnected.
     */
    public synchronized void stopLocationService()
    {
        if (locationServiceStarted)
        {
            Log.debug("Stopping location service");
            // Unbind (will disconnect)
            unbindService(locationServiceConnection);
            // Stop and destroy service
            Intent stopIntent = new Intent(this, LocationService.class);
            stopService(stopIntent);
            locationService = null;
            locationServiceStarted = false;
        }
        else
        {
            Log.debug("Location service not started");
        }
    }
}
