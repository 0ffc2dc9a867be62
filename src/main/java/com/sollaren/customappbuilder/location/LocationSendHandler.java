/*
 * Turns each Android Location, together with activity, battery and network readings, into a
 * LocationData record and hands batches of records to IDataAccess.submitLocationData. send builds
 * the record and corrects its time against the system clock. On an initial movement detection it
 * parks the record in a cache. Otherwise it flushes the cache and the new record together, but
 * only while the tracking state is 0. A single sequence counter runs from 0 to 255 and wraps, and
 * it is stamped on records in send order, so cached records get lower numbers than the current
 * one.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.location.Location;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.ActivityStateType;
import com.sollaren.customappbuilder.models.BatteryStatusType;
import com.sollaren.customappbuilder.models.LocationData;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.SystemTimeProvider;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationSendHandler implements ILocationSendHandler {
    /**
     * One hour (3,600,000 ms); a location whose time differs from the system clock by more than
     * this, in either direction, gets the system time instead.
     */
    public static final long MAX_TIME_ERROR_MS          = (1000*60*60);
    /**
     * Thirty minutes (1,800,000 ms); cached records whose age reaches this are dropped before they
     * can be sent.
     */
    public static final long MAX_CACHED_LOCATION_DATA_AGE_MS = (1000*60*30);

    /**
     * Keys into each record's debug-info map: BAD_TIME holds the rejected location time in ISO
     * form, the AUTO_ keys hold the device auto-time settings when the system time is not valid,
     * and the NETWORK_ keys hold the monitor's network description.
     */
    public static final String BAD_TIME                 = "BadTime";
    public static final String AUTO_TIME                = "AutoTime";
    public static final String AUTO_TIME_ZONE           = "AutoTimeZone";
    public static final String NETWORK_TYPE             = "NetworkType";
    public static final String NETWORK_INFO             = "NetworkInfo";

    private static final Logger Log = LoggerFactory.getLogger(LocationSendHandler.class);

    /**
     * Highest sequence number; incSequenceValue wraps to 0 after it, so stamped values span
     * 0..255.
     */
    private static final int MAX_SEQUENCE_VALUE         = 255;

    private Context context;

    private IDataAccess dataAccess;
    private SystemTimeProvider systemTimeProvider;

    /**
     * Used only for log and debug-info text, printing ISO 8601 timestamps without milliseconds.
     */
    private DateTimeFormatter dateTimeFormatterISO  = ISODateTimeFormat.dateTimeNoMillis();
    private PeriodFormatter periodFormatter         = (new PeriodFormatterBuilder())
                                                                .appendDays().appendSuffix("d ")
                                                                .appendHours().appendSuffix("h ")
                                                                .appendMinutes().appendSuffix("m ")
                                                                .appendSecondsWithMillis().appendSuffix("s")
                                                                .toFormatter();

    private NetworkMonitor networkMonitor;
    /**
     * Records from initial movement detections, held until the next non-initial location flushes
     * them.
     */
    private ArrayList<LocationData> cachedLocationDataList;
    /**
     * Scratch batch reused by each send: it is cleared before it is built and again after the
     * tracking check.
     */
    private ArrayList<LocationData> locationDataList;

    /**
     * Next sequence number to stamp.
     */
    private int sequenceValue = 0;

    public LocationSendHandler(Context context, IDataAccess dataAccess, SystemTimeProvider systemTimeProvider) {
        this.context                = context;
        this.dataAccess             = dataAccess;
        this.systemTimeProvider     = systemTimeProvider;
        this.networkMonitor         = NetworkMonitor.getInstance();

        // Starts the shared NetworkMonitor singleton before send reads RSSI and network state from
        // it.
        networkMonitor.start(context);

        cachedLocationDataList      = new ArrayList<>();
        locationDataList            = new ArrayList<>();
    }

    /**
     * Removes in place every record whose user time is at least maxAgeMs behind dataAccess's
     * clock; with 30 minutes, a record exactly 30 minutes old is removed, while one stamped in the
     * future has a negative age and stays.
     */
    private void filterOldLocations(ArrayList<LocationData> locationDataList, long maxAgeMs) {
        long currentTimeMillis = dataAccess.currentTimeMillis();
        Iterator<LocationData> iterator = locationDataList.iterator();
        while (iterator.hasNext()) {
            LocationData locationData = iterator.next();
            // Converting to UTC changes only the zone, not the instant, so the millis compare
            // directly with the clock.
            long locationTimeMillis = locationData.getUserTime().toDateTime(DateTimeZone.UTC).getMillis();
            long ageMs = currentTimeMillis - locationTimeMillis;
            if (ageMs >= maxAgeMs) {
                Log.debug("filterOldLocations(): Removing old location: {}", locationData.getUserTime());
                iterator.remove();
            }
        }
    }

    /**
     * Example: 255 becomes 256, which exceeds the maximum and resets to 0.
     */
    private void incSequenceValue() {
        sequenceValue++;
        if (sequenceValue > MAX_SEQUENCE_VALUE) {
            sequenceValue = 0;
        }
    }

    /**
     * Compares instants with isEqual, so the same moment in different zones counts as a duplicate;
     * the loop stops at the first match.
     */
    private boolean isDuplicateTime(ArrayList<LocationData> locationDataList, LocationData locationData) {
        boolean result = false;
        for (LocationData storedLocationData : locationDataList) {
            if (locationData.getUserTime().isEqual(storedLocationData.getUserTime())) {
                Log.debug("isDuplicateTime(): Location time is already cached: {}",locationData.getUserTime());
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Stamps records in list order with consecutive numbers from the current counter and advances
     * it once per record, so the next stamp continues where these end.
     */
    private void updateSequenceValues(ArrayList<LocationData> locationDataList) {
        for (LocationData locationData : locationDataList) {
            locationData.setSeqValue(sequenceValue);
            incSequenceValue();
        }
    }

    /**
     * Clamps the rounded accuracy into a short: 40,000 ft becomes 32767, -5 becomes 0, and 120
     * stays 120.
     */
    private short validateLocationAccuracy(int locationAccuracyFt) {
        if (locationAccuracyFt > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        } else if (locationAccuracyFt < 0) {
            return 0;
        } else {
            return (short)locationAccuracyFt;
        }
    }

    /**
     * A correction needs a valid system time; if the provider reports invalid time, the location
     * time is kept and the auto-time and auto-time-zone settings go into debug info instead.
     */
    private void validateLocationTime(LocationData locationData) {
        SystemTimeProvider.TimeResult timeResult = systemTimeProvider.getSystemTime();
        if (timeResult.isValid()) {
            // Absolute difference, so locations both ahead of and behind the clock are checked; a
            // location 2 hours slow gives 7,200,000 ms, which is over the one-hour limit.
            long locationAgeMs = Math.abs(locationData.getUserTime().getMillis() - timeResult.getTimeUtc());
            if (locationAgeMs > MAX_TIME_ERROR_MS) {
                // Printed before setUserTime replaces it, so debug info keeps the original time.
                String badTime = dateTimeFormatterISO.print(locationData.getUserTime());
                String goodTime = dateTimeFormatterISO.print(timeResult.getTimeUtc());
                Log.error("validateLocationTime(): bad time={} good time={} error={}", badTime, goodTime,
                        periodFormatter.print(new Period(locationAgeMs)));
                locationData.setUserTime(new DateTime(timeResult.getTimeUtc()));
                locationData.getDebugInfo().put(BAD_TIME, badTime);
            }
        } else {
            locationData.getDebugInfo().put(AUTO_TIME, String.valueOf(timeResult.getAutoTimeEnabled()));
            locationData.getDebugInfo().put(AUTO_TIME_ZONE, String.valueOf(timeResult.getAutoTimeZoneEnabled()));
        }
    }

    /**
     * validateLocationTime runs right after the time is set, so the duplicate and age checks later
     * in this method see the corrected time.
     */
    @Override
    public void send(Location location, double speedMph, boolean isFusedLocation, int heading, ActivityUpdate activityUpdate) {
        LocationData locationData = new LocationData();

        locationData.setUserTime(new DateTime(location.getTime()));
        validateLocationTime(locationData);
        locationData.setLatitude(location.getLatitude());
        locationData.setLongitude(location.getLongitude());

        locationData.setSpeedMph(speedMph);

        locationData.setHeading((short)heading);

        // Adding 0.5 before the int cast rounds positive values to the nearest foot (10.6 becomes
        // 11), while negative altitudes truncate toward zero (-3.7 becomes -3).
        int altitudeFt      = (int)(Utilities.metersToFeet(location.getAltitude()) + 0.5);
        int locAccuracyFt   = (int)(Utilities.metersToFeet(location.getAccuracy()) + 0.5);

        locationData.setAltitudeFt(altitudeFt);
        locationData.setLocationAccuracyFt(validateLocationAccuracy(locAccuracyFt));

        locationData.setLocationProvider(location.getProvider());

        int batteryLevel = Utilities.getBatteryLevel(context);

        // Levels above 100 encode charging: 150 means charging at 50 percent, while 80 means not
        // charging at 80 percent.
        locationData.setBatteryStatus((batteryLevel > 100) ? BatteryStatusType.Charging : BatteryStatusType.NotCharging);
        locationData.setBatteryLevel((byte)((batteryLevel > 100) ? (batteryLevel-100): batteryLevel));

        boolean isMoving = activityUpdate.isMoving(speedMph, isFusedLocation);

        locationData.setActivityState(isMoving ? ActivityStateType.Moving : ActivityStateType.Still);
        locationData.setActivityConfidence(activityUpdate.getConfidence());

        locationData.setRSSI((short)networkMonitor.getRssi());
        locationData.setNetworkConnected(networkMonitor.isNetworkDataAvailable());

        locationData.getDebugInfo().put(NETWORK_TYPE, networkMonitor.getNetworkTypeName());
        locationData.getDebugInfo().put(NETWORK_INFO, networkMonitor.getNetworkInfo());

        if (activityUpdate.isInitialMovementDetect()) {
            // This is the initial movement detection,
            // so put it in the cache to be sent along with the next location.
            // The confidence is forced to 100%.
            Log.debug("send(): Caching location data");
            locationData.setActivityConfidence(100);
            // A record whose time is already cached is dropped. The age filter runs only after an
            // add, so the new record itself is removed if it is already 30 minutes old.
            if (!isDuplicateTime(cachedLocationDataList, locationData)) {
                cachedLocationDataList.add(locationData);
                filterOldLocations(cachedLocationDataList, MAX_CACHED_LOCATION_DATA_AGE_MS);
            }
        } else {
            //Send the current location.
            //If there are any previously cached locations,
            //send them first, then send the current location.
            locationDataList.clear();
            if (!cachedLocationDataList.isEmpty()) {
                Log.debug("send(): Cached location data present");
                // Stale entries are dropped before stamping, so they use up no sequence numbers.
                filterOldLocations(cachedLocationDataList, MAX_CACHED_LOCATION_DATA_AGE_MS);
                if (!cachedLocationDataList.isEmpty()) {
                    Log.debug("send(): Sending {} cached locations",cachedLocationDataList.size());
                    // Cached records are numbered before the current one, so sequence order
                    // matches the order in the batch.
                    updateSequenceValues(cachedLocationDataList);
                    locationDataList.addAll(cachedLocationDataList);
                    // The cache is emptied once it has been moved into the batch, even when the
                    // tracking check below then skips submission.
                    cachedLocationDataList.clear();
                }
            }
            locationData.setSeqValue(sequenceValue);
            incSequenceValue();
            locationDataList.add(locationData);

            // Only state 0 submits; any other state discards the batch, including the flushed
            // cached records.
            int trackingState = dataAccess.shouldBeTracking();
            if (trackingState == 0) {
                dataAccess.submitLocationData(locationDataList);
            } else {
                Log.debug("send(): Tracking not enabled, won't send location(s)");
            }
            // Cleared after the tracking check so the next call starts with an empty batch.
            locationDataList.clear();
        }
    }
}
