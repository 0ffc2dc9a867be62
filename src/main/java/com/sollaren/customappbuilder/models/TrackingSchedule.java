/*
 * Holds a location-tracking schedule read through Gson field names and decides whether tracking is
 * active at a given moment. isTrackingScheduleActive combines scheduleMode, allDay, the start and
 * end times and the list of day strings. Days are compared as three-letter strings produced by
 * isoDowToStr from Joda ISO day numbers, where Monday is 1 and Sunday is 7. A start time later
 * than the end time is treated as a window that crosses midnight.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalTime;

public class TrackingSchedule extends BaseModel {
    /**
     * This value is public and not final, so any change to it also changes the interval of
     * schedules built afterwards.
     */
    public static int DEFAULT_TRACKING_INTERVAL = 60;

    @SerializedName("AllDay")
    private boolean allDay = false;

    /**
     * The entries must match the exact strings from isoDowToStr, such as "Mon" or "Sun". The empty
     * default means DaysOfWeek mode is never active until days are set.
     */
    @SerializedName("DaysOfWeek")
    private String[] daysOfWeek = new String[] {};

    @SerializedName("EndTime")
    private LocalTime endTime;

    @SerializedName("Interval")
    private int interval = DEFAULT_TRACKING_INTERVAL;

    @SerializedName("ScheduleMode")
    private TrackingScheduleMode scheduleMode = TrackingScheduleMode.Always;

    @SerializedName("StartTime")
    private LocalTime startTime;

    public TrackingSchedule() {
    }

    /**
     * Uses exact, case-sensitive string equality, so "mon" does not match "Mon".
     */
    public boolean daysOfWeekContains(String s) {
        for (String d : daysOfWeek) {
            if (d.equals(s)) { return true; }
        }
        return false;
    }

    public String[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Wraps Sunday to Monday: 7 gives 8, which is above SUNDAY, so the result becomes 1.
     */
    public int getNextIsoDow(int currentIsoDow) {
        int next = currentIsoDow + 1;
        if (next > DateTimeConstants.SUNDAY) {
            next = DateTimeConstants.MONDAY;
        }

        return next;
    }

    /**
     * Wraps Monday back to Sunday: 1 gives 0, which is below MONDAY, so the result becomes 7.
     */
    public int getPrevIsoDow(int currentIsoDow) {
        int prev = currentIsoDow - 1;
        if (prev < DateTimeConstants.MONDAY) {
            prev = DateTimeConstants.SUNDAY;
        }

        return prev;
    }

    public TrackingScheduleMode getScheduleMode() {
        return scheduleMode;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public boolean isAllDay() {
        return allDay;
    }

    /**
     * Always mode is active at every moment. WhenClockedIn, and any mode other than Always or
     * DaysOfWeek, falls through to false here. In DaysOfWeek mode with allDay false, both times
     * must be set, otherwise the result is false.
     */
    public boolean isTrackingScheduleActive(DateTime now) {
        if (scheduleMode == TrackingScheduleMode.Always) { return true; }
        else if (scheduleMode == TrackingScheduleMode.DaysOfWeek && daysOfWeek != null) {
            int currentDay = now.getDayOfWeek();
            String currentDayStr = isoDowToStr(currentDay);

            if (allDay) {
                if (daysOfWeekContains(currentDayStr)) { return true; }
            }
            else if (startTime != null && endTime != null) {
                LocalTime now_t = now.toLocalTime();

                // For a same-day window the start is inclusive and the end exclusive. With a
                // window from 09:00 to 17:00, a time of 09:00 is active and 17:00 is not.
                if (startTime.isBefore(endTime)) {
                    if (now_t.isEqual(startTime) ||
                            (now_t.isAfter(startTime) && now_t.isBefore(endTime)))
                    {
                        if (daysOfWeekContains(currentDayStr)) { return true; }
                    }
                }
                else if (startTime.isAfter(endTime)) {
                    // The window crosses midnight. A time at or after the start belongs to today's
                    // window, and a time before the end belongs to the window that began the
                    // previous day. For a window from 22:00 to 06:00, a time of Tuesday 02:00
                    // checks for "Mon". If the start and end are equal, neither branch runs and
                    // the result is false.
                    if (now_t.isEqual(startTime) || now_t.isAfter(startTime)) {
                        if (daysOfWeekContains(currentDayStr)) { return true; }
                    }
                    else {
                        String prevDayStr = isoDowToStr(getPrevIsoDow(currentDay));

                        if (now_t.isBefore(endTime) && daysOfWeekContains(prevDayStr)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Any number outside 1 to 7 gives an empty string.
     */
    public String isoDowToStr(int isoDow) {
        switch (isoDow) {
            case DateTimeConstants.MONDAY:
                return "Mon";
            case DateTimeConstants.TUESDAY:
                return "Tue";
            case DateTimeConstants.WEDNESDAY:
                return "Wed";
            case DateTimeConstants.THURSDAY:
                return "Thu";
            case DateTimeConstants.FRIDAY:
                return "Fri";
            case DateTimeConstants.SATURDAY:
                return "Sat";
            case DateTimeConstants.SUNDAY:
                return "Sun";
            default:
                return "";
        }
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setDaysOfWeek(String[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public void setEndTime(LocalTime endTime) {
        this.endTime = endTime;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setScheduleMode(TrackingScheduleMode scheduleMode) {
        this.scheduleMode = scheduleMode;
    }

    public void setStartTime(LocalTime startTime) {
        this.startTime = startTime;
    }
}
