/*
 * Handles location intents, activity updates and monitor ticks, and exposes the pending activity
 * updates and the current moving state.
 */
package com.sollaren.customappbuilder.location;

import android.content.Intent;

import java.util.List;

public interface ILocationUpdateHandler {
    void init();

    void processLocationUpdate(Intent intent);

    void activityUpdate(ActivityUpdate activityUpdate);

    void processMonitorTick();

    List<ActivityUpdate> getPendingActivityUpdates();

    boolean getIsMoving();
}
