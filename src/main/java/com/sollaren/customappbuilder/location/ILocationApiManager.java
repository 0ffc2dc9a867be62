/*
 * Contract for the component that connects to the location service and switches location updates
 * on and off. It also runs the monitor and schedule tick alarms, answers for motion detection
 * capability and reports provider, permission and mode settings.
 */
package com.sollaren.customappbuilder.location;

import android.location.Location;

public interface ILocationApiManager {
    /**
     * Intent action strings for location updates, monitor and schedule ticks, activity updates and
     * forced ping rate changes.
     */
    String LOCATION_UPDATE = "com.sollaren.customappbuilder.location.LOCATION_UPDATE";
    String PERIODIC_MONITOR_TICK = "com.sollaren.customappbuilder.location.LOCATION_MONITOR_TICK";
    String SCHEDULE_MONITOR_TICK = "com.sollaren.customappbuilder.location.SCHEDULE_MONITOR_TICK";
    String ACTIVITY_UPDATE = "com.sollaren.customappbuilder.location.ACTIVITY_UPDATE";
    String FORCE_PING_RATE_CHANGE = "com.sollaren.customappbuilder.location.FORCE_PING_RATE_CHANGE";

    void connect();

    boolean forcePingRateChange();

    void disconnect();

    void startMonitorTickAlarm();

    void startScheduleTickAlarm();

    void processMonitorTick();

    Location getLastKnownLocation(long maxAgeMs);

    boolean isGpsLocationEnabled();

    boolean isGpsLocationPermissionGranted();

    boolean isNetworkLocationEnabled();

    boolean isNetworkLocationPermissionGranted();

    String getLocationModeSettings();

    void pause();

    void resume();

    boolean hasMotionDetectCapability();

    void enableLocationUpdates(boolean immediate);

    void disableLocationUpdates();
}
