/*
 * Sends one location together with its odometer value, moving flag, retry priority and activity.
 */
package com.sollaren.customappbuilder.location;

import android.location.Location;

public interface ILocationSendHandler {
    void send(Location location, double odometer, boolean moving, int retryPriority, ActivityUpdate activity);
}
