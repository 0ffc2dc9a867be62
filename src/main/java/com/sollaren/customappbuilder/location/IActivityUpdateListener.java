/*
 * Callback that receives each activity update a handler chooses to pass on.
 */
package com.sollaren.customappbuilder.location;

public interface IActivityUpdateListener {
    void activityUpdate(ActivityUpdate activityUpdate);
}
