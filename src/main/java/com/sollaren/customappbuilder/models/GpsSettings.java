/*
 * GPS tracking settings made of an enabled flag and a tracking schedule, mapped to the JSON names
 * IsEnabled and TrackingSchedule. The constructor creates a schedule so a new instance never
 * starts with a null one.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

public class GpsSettings extends BaseModel {

    @SerializedName("IsEnabled")
    private boolean isEnabled;
    @SerializedName("TrackingSchedule")
    private TrackingSchedule trackingSchedule;

    public GpsSettings() {
        trackingSchedule = new TrackingSchedule();
    }

    public TrackingSchedule getTrackingSchedule() {
        return this.trackingSchedule;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    /**
     * Replaces the whole schedule with a fresh one, dropping any other settings the old schedule
     * held, and then sets its interval. Zero or negative input falls back to
     * TrackingSchedule.DEFAULT_TRACKING_INTERVAL.
     */
    public void setTrackingInterval(int min) {
        trackingSchedule = new TrackingSchedule();
        TrackingSchedule schedule = trackingSchedule;

        if (min <= 0) {
            min = TrackingSchedule.DEFAULT_TRACKING_INTERVAL;
        }

        schedule.setInterval(min);
    }
}
