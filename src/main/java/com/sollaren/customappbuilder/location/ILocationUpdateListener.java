/*
 * Callbacks from location update handling. They receive a processed location with its odometer,
 * moving flag, retry priority and activity, and react to a location timeout. They also answer
 * queries and switches for providers, permissions, motion detection and location updates.
 */
package com.sollaren.customappbuilder.location;

import android.location.Location;

public interface ILocationUpdateListener {
    void onLocationUpdate(Location location, double odometer, boolean moving, int retryPriority, ActivityUpdate activityUpdate);

    boolean hasMotionDetectCapability();

    void disableLocationUpdates();

    void enableLocationUpdates(boolean immediate);

    void onLocationTimeout();

    boolean isGpsLocationEnabled();

    boolean isNetworkLocationEnabled();

    boolean isGpsLocationPermissionGranted();

    boolean isNetworkLocationPermissionGranted();

    String getLocationModeSettings();

    Location getLastKnownLocation(long timestamp);
}
