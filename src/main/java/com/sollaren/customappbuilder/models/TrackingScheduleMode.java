/*
 * Modes that isTrackingScheduleActive checks to decide whether tracking is active.
 */
package com.sollaren.customappbuilder.models;

public enum TrackingScheduleMode {
    Always,
    WhenClockedIn,
    DaysOfWeek
}
