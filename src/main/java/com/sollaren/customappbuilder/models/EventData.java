/*
 * Builds timestamped event records for app startup and location problems, serialized by Gson under
 * the names given in the annotations. Each static factory sets userTime to the current time and
 * one event type code. Only the startup event can carry a location, and only the
 * location-unavailable event carries parameters, so those fields stay null on the other events.
 */
package com.sollaren.customappbuilder.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class EventData extends BaseModel {
    /**
     * Numeric codes stored in eventType, one for each factory method below.
     */
    public static int EVENT_TYPE_LOCATION_DISABLED = 1;
    public static int EVENT_TYPE_LOCATION_NOT_AVAILABLE = 2;
    public static int EVENT_TYPE_APP_STARTUP = 3;
    /**
     * Keys of the parameters map that createLocationNotAvailableEvent fills.
     */
    public static String PARAMETER_GPS_ENABLED = "GPSEnabled";
    public static String PARAMETER_NETWORK_ENABLED = "NetworkEnabled";
    @SerializedName("Usertime")
    private DateTime userTime;
    @SerializedName("EventType")
    private int eventType;
    @SerializedName("Parameters")
    private Map<String, String> parameters;
    @SerializedName("Location")
    private Position location;

    /**
     * Copies only latitude and longitude from the Android fix into a new Position; when the fix is
     * null the location field stays null.
     */
    public static EventData createAppStartupEvent(android.location.Location location) {
        EventData eventData = new EventData();
        eventData.userTime = DateTime.now();
        eventData.eventType = EVENT_TYPE_APP_STARTUP;

        if (location != null) {
            eventData.location = new Position();
            eventData.location.setLatitude(location.getLatitude());
            eventData.location.setLongitude(location.getLongitude());
        }

        return eventData;
    }

    public static EventData createLocationDisabledEvent() {
        EventData eventData = new EventData();
        eventData.userTime = DateTime.now();
        eventData.eventType = EVENT_TYPE_LOCATION_DISABLED;
        return eventData;
    }

    /**
     * Each flag is stored as the string "1" or "0", so GPS on and network off gives GPSEnabled=1
     * and NetworkEnabled=0.
     */
    public static EventData createLocationNotAvailableEvent(boolean gpsEnabled, boolean networkEnabled) {
        EventData eventData = new EventData();
        eventData.userTime = DateTime.now();
        eventData.eventType = EVENT_TYPE_LOCATION_NOT_AVAILABLE;
        eventData.parameters = new HashMap<>(2);
        eventData.parameters.put(PARAMETER_GPS_ENABLED, gpsEnabled ? "1" : "0");
        eventData.parameters.put(PARAMETER_NETWORK_ENABLED, networkEnabled ? "1" : "0");
        return eventData;
    }

    public int getEventType() {
        return eventType;
    }

    public Position getLocation() {
        return location;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public DateTime getUserTime() {
        return userTime;
    }

    @Override
    public String toString() {
        return "EventData{" +
                "userTime=" + userTime +
                ", eventType=" + eventType +
                ", parameters=" + parameters +
                ", location=" + location +
                '}';
    }
}
