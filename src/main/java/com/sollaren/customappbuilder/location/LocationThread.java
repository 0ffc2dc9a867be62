/*
 * Runs all location work on one dedicated Looper thread, so the API manager and the update and
 * send handlers are created, called and torn down on the same thread. run prepares the looper,
 * posts initThread as its first message and then loops. LocationService posts intents through
 * dispatchIntents, and signalStop posts the teardown that ends the loop. The handlers call back
 * through the listener interfaces, which forward to the LocationApiManager or turn events into
 * EventData and location records. The tracking state from IDataAccess decides, at init and on each
 * alarm tick, whether to connect, pause, resume or re-arm.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.EventData;
import com.sollaren.customappbuilder.utilities.SystemTimeProvider;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationThread extends Thread implements
        ILocationApiManagerListener,
        IActivityUpdateListener,
        ILocationUpdateListener {

    private static final Logger Log = LoggerFactory.getLogger(LocationThread.class);

    private Context context;
    private IDataAccess dataAccess;

    /**
     * Volatile because dispatchIntents and signalStop read these fields from other threads while
     * run sets handler on this one.
     */
    private volatile Handler handler;
    private volatile boolean stopRequested;

    /**
     * These four stay null until initThread runs on this thread, and the forwarding methods below
     * rely on that having happened.
     */
    private ILocationApiManager locationApiManager;
    private IActivityUpdateHandler activityUpdateHandler;
    private ILocationUpdateHandler locationUpdateHandler;
    private ILocationSendHandler locationSendHandler;
    private boolean hasPlayServicesApi;

    LocationThread(final Context context, IDataAccess dataAccess, boolean hasPlayServicesApi) {
        this.context = context;
        this.dataAccess = dataAccess;
        this.hasPlayServicesApi = hasPlayServicesApi;
    }

    /**
     * Runs as the first message on the looper. State 0 connects, state 2 pauses, and any other
     * state leaves the manager idle until a later tick or request.
     */
    private void initThread() {
        Log.debug("Initializing thread");

        // Create the various handler objects.
        locationApiManager = new LocationApiManager(
                context,
                20000,
                LocationService.class,
                this,
                hasPlayServicesApi);
        locationUpdateHandler = new LocationUpdateHandler(this, context, dataAccess);
        activityUpdateHandler = new ActivityUpdateHandler(this, context);
        locationSendHandler = new LocationSendHandler(
                context,
                dataAccess,
                new SystemTimeProvider(context));

        // Connect if tracking is enabled, pause if it is paused.
        int shouldBeTracking = dataAccess.shouldBeTracking();
        if (shouldBeTracking == 0) {
            locationApiManager.connect();
        } else if (shouldBeTracking == 2) {
            locationApiManager.pause();
        }
    }

    /**
     * Called only from the posted stop runnable, so the disconnect happens on this thread before
     * the loop quits.
     */
    private void stopThread() {
        locationApiManager.disconnect();
    }

    // These methods are used by the handlers and are pass-throughs to the real implementations.
    // Having them defined here decouples the handlers from the actual location objects.

    @Override
    public void activityUpdate(ActivityUpdate activityUpdate) {
        locationUpdateHandler.activityUpdate(activityUpdate);
    }

    @Override
    public void disableLocationUpdates() {
        locationApiManager.disableLocationUpdates();
    }

    /**
     * Work is done later on this thread, not on the caller's. Every path, including a null handler
     * or a bad intent, releases the location-service wake lock, which balances the acquire in
     * LocationService.onStartCommand.
     */
    public void dispatchIntents(final Intent intent) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (intent != null) {
                            String action = intent.getAction();
                            if (action != null) {
                                if (action.equals("com.sollaren.customappbuilder.location.ACTIVITY_UPDATE")) {
                                    activityUpdateHandler.processActivityUpdate(intent);
                                } else if (action.equals("com.sollaren.customappbuilder.location.LOCATION_UPDATE")) {
                                    locationUpdateHandler.processLocationUpdate(intent);
                                } else if (action.equals("com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK")) {
                                    // Monitor ticks do work only in state 0. The three handlers
                                    // tick in this order, and the finally re-arms the next tick
                                    // alarm on API 22 and later even if a tick throws. State 2
                                    // pauses, and other states do nothing.
                                    int trackingState = dataAccess.shouldBeTracking();
                                    if (trackingState == 0) {
                                        try {
                                            locationApiManager.processMonitorTick();
                                            activityUpdateHandler.processMonitorTick();
                                            locationUpdateHandler.processMonitorTick();
                                        } finally {
                                            if (Build.VERSION.SDK_INT >= 22) {
                                                locationApiManager.startMonitorTickAlarm();
                                            }
                                        }
                                    } else if (trackingState == 2) {
                                        //tracking is paused, so pause location and activity updates
                                        locationApiManager.pause();
                                    }
                                } else if (action.equals("com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK")) {
                                    // While still paused, a schedule tick arms another schedule
                                    // check on API 22 and later; once the state is 0 again,
                                    // updates resume, and any other state arms nothing further.
                                    int trackingState = dataAccess.shouldBeTracking();
                                    if (trackingState == 2) {
                                        //still paused, so schedule the next schedule check
                                        if (Build.VERSION.SDK_INT >= 22) {
                                            locationApiManager.startScheduleTickAlarm();
                                        }
                                    } else if (trackingState == 0) {
                                        locationApiManager.resume();
                                    }
                                } else if (action.equals("com.sollaren.customappbuilder.location.FORCE_PING_RATE_CHANGE")) {
                                    locationUpdateHandler.init();
                                } else {
                                    Log.error("Unknown action");
                                }
                            } else {
                                Log.error("Null intent action");
                            }
                        } else {
                            Log.error("Null intent");
                        }
                    } finally {
                        WakeLocks.releaseLocationServiceWakeLock(context);
                    }
                }
            });
        } else {
            // With no handler yet, the intent is dropped but the wake lock is still released.
            Log.debug("Null handler");
            WakeLocks.releaseLocationServiceWakeLock(context);
        }
    }

    @Override
    public void enableLocationUpdates(boolean locationOnly) {
        locationApiManager.enableLocationUpdates(locationOnly);
    }

    /**
     * Called from LocationService's thread; the null check covers calls made before initThread has
     * created the manager, which then return false.
     */
    boolean forcePingRateChange() {
        return locationApiManager != null && locationApiManager.forcePingRateChange();
    }

    @Override
    public Location getLastKnownLocation(long timeErrorMs) {
        return locationApiManager.getLastKnownLocation(timeErrorMs);
    }

    @Override
    public String getLocationModeSettings() {
        return locationApiManager.getLocationModeSettings();
    }

    @Override
    public boolean hasMotionDetectCapability() {
        return locationApiManager.hasMotionDetectCapability();
    }

    @Override
    public boolean isGpsLocationEnabled() {
        return locationApiManager.isGpsLocationEnabled();
    }

    @Override
    public boolean isGpsLocationPermissionGranted() {
        return locationApiManager.isGpsLocationPermissionGranted();
    }

    @Override
    public boolean isNetworkLocationEnabled() {
        return locationApiManager.isNetworkLocationEnabled();
    }

    @Override
    public boolean isNetworkLocationPermissionGranted() {
        return locationApiManager.isNetworkLocationPermissionGranted();
    }

    /**
     * Both handlers are initialized only once the API connection is reported, the activity handler
     * first.
     */
    @Override
    public void onApiConnected() {
        activityUpdateHandler.init();
        locationUpdateHandler.init();
    }

    // These callbacks are invoked by the various handlers when they detect
    // an event that must be handled.
    @Override
    public void onLocationDisabled() {
        // The location provider has been disabled, so submit an event.
        EventData eventData = EventData.createLocationDisabledEvent();
        dataAccess.submitEventData(eventData, true);
    }

    /**
     * The event counts a provider as enabled only when both its setting and its permission are on.
     */
    @Override
    public void onLocationTimeout() {
        // No location was returned within the timeout period, so submit an event.
        boolean gpsEnabled = (locationApiManager.isGpsLocationEnabled() &&
                locationApiManager.isGpsLocationPermissionGranted());
        boolean networkEnabled = (locationApiManager.isNetworkLocationEnabled() &&
                locationApiManager.isNetworkLocationPermissionGranted());
        EventData eventData =
                EventData.createLocationNotAvailableEvent(gpsEnabled, networkEnabled);
        dataAccess.submitEventData(eventData, true);
    }

    /**
     * Each location from the update handler goes straight to the send handler, which either caches
     * it or submits it.
     */
    @Override
    public void onLocationUpdate(Location location,
                                 double speedMph,
                                 boolean isFusedLocation,
                                 int heading,
                                 ActivityUpdate activityUpdate) {
        locationSendHandler.send(location, speedMph, isFusedLocation, heading, activityUpdate);
    }

    /**
     * The init runnable is posted before handler is published, so any intent dispatched afterwards
     * queues behind initialization.
     */
    @Override
    public void run() {
        Log.debug("Thread start");

        // Associate a handler with this thread.
        Looper.prepare();
        Handler looperHandler = new Handler();

        // Perform initialization on the thread.
        looperHandler.post(new Runnable() {
            @Override
            public void run() {
                initThread();
            }
        });
        handler = looperHandler;
        // Covers a signalStop that came before handler was set and so posted nothing; the stop is
        // posted here instead, behind initThread.
        if (stopRequested) {
            signalStop();
        }

        // Start the handler. This will block until a stop request is received.
        Log.debug("Entering handler loop");
        // Blocks until the posted stop calls quit on this looper; run then returns and the thread
        // ends.
        Looper.loop();
        Log.debug("Exiting handler loop");
    }

    /**
     * Cleanup and the quit are posted, so any messages already queued run first. If handler is
     * still null, run() posts them once it has created the handler.
     */
    public void signalStop() {
        Log.debug("Stopping thread");
        // The flag is set before the handler check, so run still sees a stop that was requested
        // before it published handler.
        stopRequested = true;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Perform cleanup on the thread.
                    stopThread();

                    // Break out the handler loop.
                    Looper.myLooper().quit();
                }
            });
        }
    }
}
