package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that processes location and activity updates and controls the call of the provided
 * ILocationUpdateListener.onLocationUpdate function via the saved locationUpdateListener object
 * reference.
 */
public class LocationUpdateHandler implements ILocationUpdateHandler
{
    // Max time interval for notMoving pings
    private static final int NOT_MOVING_SEND_INTERVAL = 1000 * 60 * 60;       // 1 hour

    /**
     * Both timeouts are measured from nextSendAt, the start of the current attempt, and the
     * network fallback does not reset it, so network updates get only what is left of the 90
     * seconds.
     */
    private static final int GPS_TIMEOUT = 1000 * 30;         // 30 seconds
    private static final int LOCATION_TIMEOUT = 1000 * 90;    // 90 seconds

    /**
     * 609.6 m equals 2000 ft.
     */
    private static final float NETWORK_LOCATION_ACCURACY_THRESHOLD = 609.6f; // Network 609.6m
    private static final float GPS_LOCATION_ACCURACY_THRESHOLD = 200;        // GPS 200m

    // Calculated speeds of 90mph or more are rejected
    private static final double MAX_CALC_SPEED = 90;          // 90mph

    // Max age of last known location
    private static final long MAX_LAST_KNOWN_LOCATION_AGE = 1000 * 60 * 5;    // 5 minutes

    private static final Logger Log = LoggerFactory.getLogger(LocationUpdateHandler.class);

    private ActivityUpdate activityUpdate;

    private List<ActivityUpdate> pendingActivityUpdates;

    private Location lastLocation = null;
    private Location lastSentLocation = null;
    private boolean locationInProgress = false;
    private boolean gpsTimeout = false;

    // nextSendAt values
    private enum NextSendAtCmd { NOW, NEXT_SEND_INTERVAL }
    // Sometimes we change the nextSendAt to trigger a location immediately. In some cases we want to restore the
    // nextSendAt interval once the location completes. This variable is the feature to support this.
    private long savedNextSendAt = 0;
    /**
     * The most accurate non-zero fix that failed its threshold in the current attempt, used when a
     * timeout expires. Only a GPS start clears it, so after a GPS timeout, network fixes compete
     * against the best GPS fix.
     */
    private Location savedLocationCandidate;

    private boolean isMoving = false;
    /**
     * The moving state last acted on by updateLocationInterval.
     */
    private boolean lastMovingState = isMoving;

    /**
     * SystemClock.elapsedRealtime milliseconds; 0 means not scheduled.
     */
    private long nextSendAt = 0;

    private Context context;

    private ILocationUpdateListener locationUpdateListener = null;

    /**
     * A fixed pattern with Locale.US keeps log timestamps independent of the device locale.
     */
    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withLocale(Locale.US);

    private IDataAccess dataAccess;


    public LocationUpdateHandler(ILocationUpdateListener locationUpdateListener, Context context,
                                 IDataAccess dataAccess)
    {
        activityUpdate = new ActivityUpdate();

        this.locationUpdateListener = locationUpdateListener;
        this.context = context;
        this.dataAccess = dataAccess;

        pendingActivityUpdates = new ArrayList<>();
    }


    /**
     * Implementation of ILocationUpdateHandler interface.
     */

    /**
     * Process an ActivityUpdate.
     *
     * If a location is currently in progress then save the ActivityUpdate on the pending list.
     */
    @Override
    public void activityUpdate(ActivityUpdate activityUpdate)
    {
        // Changing isMoving mid-attempt would change how processLocation derives speed and heading
        // and which interval it schedules; deferred updates are applied from processMonitorTick.
        if (locationInProgress)
        {
            Log.info("activityUpdate(): Location in progress - pending activity update: {}", activityUpdate.toString());
            addPendingActivityUpdate(activityUpdate);
        }
        else
        {
            // Queue order is kept: while older updates wait, a new one waits too rather than
            // overtaking them.
            if (pendingActivityUpdates.isEmpty())
            {
                Log.info("activityUpdate(): Processing activity update: {}", activityUpdate.toString());

                this.activityUpdate = activityUpdate;

                // An initial movement detect triggers a one-off fix but leaves the moving state
                // untouched. A forced ping rate keeps moving mode whatever the activity says.
                if (!activityUpdate.isInitialMovementDetect()) {
                    isMoving = activityUpdate.isMoving() || dataAccess.getForcePingRate();
                }

                updateLocationInterval();

            }
            else {
                Log.info("activityUpdate(): Pending activity updates exist - pending activity update: {}", activityUpdate.toString());
                addPendingActivityUpdate(activityUpdate);
            }
        }
    }

    @Override
    public boolean getIsMoving() {
        return isMoving;
    }

    /**
     * Returns the list of ActivityUpdate that are currently pending a location.
     */
    @Override
    public List<ActivityUpdate> getPendingActivityUpdates() {
        // Returns the live list; changes made by the caller alter the queue.
        return pendingActivityUpdates;
    }


    /**
     * Initialize or reinitialize the location update cycle.
     */
    @Override
    public void init()
    {
        if (dataAccess.getForcePingRate()) {
            Log.debug("init(): Forcing ping rate, rate={}s", dataAccess.getTrackingInterval());
            // lastMovingState equals isMoving so the next updateLocationInterval sees no
            // transition and does not restart updates.
            lastMovingState = true;
            isMoving = true;
        }
        else {
            Log.debug("init(): Not forcing ping rate, rate={}s", dataAccess.getTrackingInterval());
            // Without motion detection the handler always tracks at the moving interval.
            isMoving = lastMovingState = !(locationUpdateListener.hasMotionDetectCapability());
        }

        sendTrackingStatusBroadcast(isMoving);

        pendingActivityUpdates.clear();

        activityUpdate = new ActivityUpdate();

        if (locationUpdateListener.isGpsLocationEnabled() && locationUpdateListener.isGpsLocationPermissionGranted())
        {
            // Process location now
            setNextSendAt(NextSendAtCmd.NOW);

            enableLocationUpdates(true);
        }
        else if (locationUpdateListener.isNetworkLocationEnabled() && locationUpdateListener.isNetworkLocationPermissionGranted())
        {
            // Log warnings as needed
            if (!locationUpdateListener.isGpsLocationEnabled())
            {
                Log.error("init(): GPS location disabled");
            }
            if (!locationUpdateListener.isGpsLocationPermissionGranted())
            {
                Log.error("init(): GPS location permission denied");
            }

            // Process location now
            setNextSendAt(NextSendAtCmd.NOW);

            // GPS timeout case - force gpsTimeout true
            gpsTimeout = true;

            // gpsTimeout is set before starting network updates so the monitor tick skips the
            // 30-second GPS stage and applies only the 90-second limit;
            // enableLocationUpdates(false) leaves it set.
            enableLocationUpdates(false);
        }
        else
        {
            // Log warnings as needed
            if (!locationUpdateListener.isNetworkLocationEnabled())
            {
                Log.error("init(): Network location disabled");
            }
            if (!locationUpdateListener.isNetworkLocationPermissionGranted())
            {
                Log.error("init(): Network location permission denied");
            }

            // With no usable provider the next attempt is scheduled normally; when it is due the
            // monitor tick tries GPS again.
            setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);

            locationUpdateListener.onLocationTimeout();
        }
    }


    /**
     * Process a location update.
     */
    @Override
    public void processLocationUpdate(Intent intent)
    {
        // Ignore extra location updates
        if (!locationInProgress)
        {
            // Fixes arriving after updates were disabled are dropped.
            Log.debug("Extra location - ignoring");
        }
        else
        {
            // Get the location
            Location current = null;

            // The location may be stored under either of two extra keys
            String key = null;
            // The platform key wins when both are present.
            if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                key = LocationManager.KEY_LOCATION_CHANGED;
            }
            else if (intent.hasExtra("com.google.android.location.LOCATION")) {
                key = "com.google.android.location.LOCATION";
            }

            if (key != null) {
                current = intent.getParcelableExtra(key);
            }

            // Check for no location
            if (current == null) {
                Log.debug(Utilities.bundle2string(intent.getExtras()));
            }
            else {
                // Check if the location is accurate
                if (!isLocationAccurate(current))
                {
                    // Location is not accurate - skip it
                    Log.debug(SanitizedLocationUtility.toString(current));

                    // Save current as most accurate location received if needed
                    float currentAccuracy = getLocationAccuracy(current);
                    // getLocationAccuracy returns 0 for null, so the null test on the candidate
                    // below must come first or no fix could ever fill an empty candidate.
                    float candidateAccuracy = getLocationAccuracy(savedLocationCandidate);

                    // Equal accuracy keeps the earlier candidate.
                    if ((savedLocationCandidate == null) || (currentAccuracy < candidateAccuracy))
                    {
                        // Ignore locations at zero lat/lon, which are invalid
                        if (!Utilities.isZeroLatLon(current.getLatitude(),current.getLongitude())) {
                            Log.debug("Most accurate location so far - saving for later");
                            savedLocationCandidate = current;
                        }
                    }
                }
                else
                {
                    // Location is accurate
                    processLocation(current);
                }
            }
        }
    }

    /**
     * Process a monitor tick.
     *
     * Check to determine if there is a location in progress, if there is, then if the location
     * duration has exceeded the timeout, process the most accurate location received so far.
     */
    @Override
    public void processMonitorTick()
    {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long nextSendAtAdjusted = elapsedRealtime - nextSendAt;
        Log.debug(
                "elrt={} nsat={} nsata={}",
                elapsedRealtime,
                nextSendAt,
                nextSendAtAdjusted
        );

        // Process nextSendAt
        if (nextSendAt > 0) {
            // Covers two cases. During an attempt, nextSendAtAdjusted is the time since the
            // attempt started. While idle and not yet due (value <= 0), both timeout checks below
            // fail, so nothing happens; idle and overdue falls through to the restart branch.
            if (locationInProgress || nextSendAtAdjusted <= 0) {
                // The GPS stage lasts 30 seconds from the start; once gpsTimeout is set (network
                // stage), only the 90-second limit applies. Example: nextSendAt=100000 and a tick
                // at 135000 gives 35000 > GPS_TIMEOUT, so a GPS timeout; a tick at 195000 gives
                // 95000 > LOCATION_TIMEOUT.
                if (gpsTimeout || (nextSendAtAdjusted <= GPS_TIMEOUT)) {
                    // Process location timeout
                    if (nextSendAtAdjusted > LOCATION_TIMEOUT) {
                        if (savedLocationCandidate == null) {
                            // We have no location candidate - timeout
                            handleLocationTimeout();
                        }
                        else {
                            // We have received at least one location. Send the one with the best
                            // accuracy received.
                            Log.error("Location timeout - using most accurate location received");
                            processLocation(savedLocationCandidate);
                        }
                    }
                }
                else {
                    // Process gps timeout
                    if (savedLocationCandidate == null) {
                        // We have no location candidate - timeout.
                        handleGpsTimeout();
                    }
                    else {
                        // We have received at least one location. Send the one with the best
                        // accuracy received.
                        Log.error("GPS timeout - using most accurate location received");
                        processLocation(savedLocationCandidate);
                    }
                }
            }
            else {
                // Process location restart
                if (locationUpdateListener.isGpsLocationEnabled()
                        && locationUpdateListener.isGpsLocationPermissionGranted())
                {
                    // Turn GPS on
                    enableLocationUpdates(true);
                }
                else
                {
                    // Process GPS timeout
                    handleGpsTimeout();
                }
            }
        }

        // Process any pending ActivityUpdates
        if (!locationInProgress) {
            processPendingActivityUpdates();
        }
    }


    /**
     * General handlers.
     */

    /**
     * Add a new ActivityUpdate to the list of pending activity updates.
     *
     * If this activity update is not an initial movement detect and has the same moving state as
     * the previous pending activity update, then ignore it.
     *
     * @param activityUpdate The ActivityUpdate to add.
     */
    private void addPendingActivityUpdate(ActivityUpdate activityUpdate)
    {
        boolean discardActivityUpdate = false;

        if (!pendingActivityUpdates.isEmpty()) {
            // lastIndex is the size, so the last element is at lastIndex - 1.
            int lastIndex = pendingActivityUpdates.size();
            ActivityUpdate lastActivityUpdate = pendingActivityUpdates.get(lastIndex - 1);

            // Initial movement detects are always queued; other updates are dropped when they
            // repeat the moving state of the last queued one, so Moving, Moving collapses to one
            // Moving.
            if (!activityUpdate.isInitialMovementDetect()) {
                if (activityUpdate.isMoving() == lastActivityUpdate.isMoving()) {
                    discardActivityUpdate = true;
                }
            }
        }

        if (!discardActivityUpdate) {
            pendingActivityUpdates.add(activityUpdate);
        }
        else {
            Log.info("addPendingActivityUpdate(): Activity update is redundant - discarding: {}", activityUpdate.toString());
        }
    }

    /**
     * Calculate heading from two locations.
     */
    private  int calculateHeading(Location loc1, Location loc2) {
        // Adding 0.5 before the int cast rounds to the nearest degree for non-negative headings;
        // 359.6 becomes 360, which processLocation forces to 0.
        return (int)(Utilities.calcHeading(
                loc1.getLatitude(),
                loc1.getLongitude(),
                loc2.getLatitude(),
                loc2.getLongitude()
        ) + 0.5);
    }

    /**
     * Calculate speed from two locations.
     */
    private double calculateSpeed(Location loc1, Location loc2) {
        // Distance over hours, rounded to one decimal: 12.34 becomes int(123.4 + 0.5) = 123, then
        // 12.3. Equal fix times divide by zero; a non-zero distance gives Infinity, which the int
        // cast clamps to Integer.MAX_VALUE, so the result fails the MAX_CALC_SPEED check.
        // Out-of-order times give a negative speed that passes that check.
        return (int)(Utilities.calcDistance(
                loc1.getLatitude(),
                loc1.getLongitude(),
                loc2.getLatitude(),
                loc2.getLongitude()) /
                ((loc2.getTime() - loc1.getTime()) / 3600000.0) * 10.0 + 0.5) / 10.0;
    }

    /**
     * Disable location updates.
     */
    private void disableLocationUpdates() {
        locationUpdateListener.disableLocationUpdates();
        // Clearing gpsTimeout here makes the next attempt start in the GPS stage.
        locationInProgress = false;
        gpsTimeout = false;
    }

    /**
     * Enable location updates providing the specified location type.
     */
    private void enableLocationUpdates(boolean bGps) {
        locationInProgress = true;

        // Only a GPS start resets the stage and the candidate; a network start keeps both.
        if (bGps) {
            gpsTimeout = false;

            // Remove saved location candidate
            savedLocationCandidate = null;
        }

        locationUpdateListener.enableLocationUpdates(bGps);
    }


    /**
     * Get location accuracy.
     */
    private float getLocationAccuracy(Location location)
    {
        float accuracy = 0.0f;

        if (location == null)
        {
            Log.error("getLocationAccuracy(): Location is null forcing to zero");
        }
        else
        {
            // Get accuracy
            accuracy = location.getAccuracy();

            // Force to zero as needed
            if (accuracy < 0)
            {
                Log.error("getLocationAccuracy(): Accuracy is {} - forcing to zero", accuracy);
                accuracy = 0.0f;
            }
        }

        return accuracy;
    }

    /**
     * Handle a GPS timeout condition.
     *
     * Checks whether we're enabled etc. and sets up a network location if permissible.
     */
    private void handleGpsTimeout() {
        if (locationUpdateListener.isNetworkLocationEnabled() && locationUpdateListener.isNetworkLocationPermissionGranted())
        {
            // Log warnings as needed
            Log.error("handleGpsTimeout(): GPS timeout");

            if (!locationUpdateListener.isGpsLocationEnabled())
            {
                Log.error("handleGpsTimeout(): GPS location disabled");
            }
            if (!locationUpdateListener.isGpsLocationPermissionGranted())
            {
                Log.error("handleGpsTimeout(): GPS location permission denied");
            }

            // GPS timeout case - force gpsTimeout true
            gpsTimeout = true;

            // Set our location providers
            enableLocationUpdates(false);
        }
        else
        {
            // Network location not available
            handleLocationTimeout();
        }
    }

    /**
     * Handle a location timeout condition.
     */
    private void handleLocationTimeout()
    {
        // Log warnings as needed
        Log.error("handleLocationTimeout(): Location timeout");
        if (!locationUpdateListener.isNetworkLocationEnabled())
        {
            Log.error("handleLocationTimeout(): Network location disabled");
        }
        if (!locationUpdateListener.isNetworkLocationPermissionGranted())
        {
            Log.error("handleLocationTimeout(): Network location permission denied");
        }

        // Disable updates
        disableLocationUpdates();

        // Restores savedNextSendAt if an initial movement detect saved one.
        setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);

        // Initial movement detects time out silently; the listener hears only of timeouts for
        // regular attempts.
        if (!activityUpdate.isInitialMovementDetect()) {
            locationUpdateListener.onLocationTimeout();
        }
    }

    /**
     * Return whether the location is accurate.
     */
    private boolean isLocationAccurate(Location location)
    {
        boolean accurate = false;

        // Any provider other than GPS is held to the network threshold.
        boolean gps = location.getProvider().equals(LocationManager.GPS_PROVIDER);

        // Check if the location is zero
        if (Utilities.isZeroLatLon(location.getLatitude(),location.getLongitude())) {
            // Zero lat/lon is rejected whatever its accuracy.
            Log.error("{} location lat={} lon={} - rejecting",
                (gps ? "GPS" : "Network"),
                SanitizedLocationUtility.sanitizeLatLong(location.getLatitude()),
                SanitizedLocationUtility.sanitizeLatLong(location.getLongitude()));
        }
        else {
            // Get threshold
            float threshold = (gps) ? GPS_LOCATION_ACCURACY_THRESHOLD : NETWORK_LOCATION_ACCURACY_THRESHOLD;

            // Get accuracy
            float accuracy = getLocationAccuracy(location);

            // Check whether the accuracy is within the allowable threshold
            accurate = (accuracy <= threshold);

            if (!accurate) {
                Log.error("{} location accuracy {} > {} - rejecting",
                        (gps ? "GPS" : "Network"),
                        accuracy,
                        threshold);
            }
        }

        return accurate;
    }


    /**
     * Log location details.
     */
    private void logLocation(
            Location location,
            int secondsSinceLastReport,
            int calcHeading,
            double calcSpeed,
            double actualSpeed,
            boolean hasSpeed,
            ActivityUpdate activityUpdate
    )
    {
        NetworkMonitor nm = NetworkMonitor.getInstance();

        Log.debug(SanitizedLocationUtility.toString(location));
        // The numbered comments match the placeholders; keep the 22 "{}" and the arguments in
        // step. Field 19 uses the speed chosen in processLocation, field 20 the tracking mode.
        Log.debug(
                "LOC: {},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{},{}",
                new DateTime(location.getTime()).toString(dtf),         //  1
                secondsSinceLastReport,                                 //  2
                SanitizedLocationUtility.sanitizeLatLong(location.getLatitude()), //  3
                SanitizedLocationUtility.sanitizeLatLong(location.getLongitude()),//  4
                location.getBearing(),                                  //  5
                location.hasBearing(),                                  //  6
                calcHeading,                                            //  7
                Utilities.metersPerSecToMPH(location.getSpeed()),       //  8
                location.hasSpeed(),                                    //  9
                calcSpeed,                                              // 10
                Utilities.metersToFeet(getLocationAccuracy(location)),  // 11
                location.hasAccuracy(),                                 // 12
                location.getProvider(),                                 // 13
                locationUpdateListener.getLocationModeSettings(),       // 14
                activityUpdate.getType(),                               // 15
                activityUpdate.getName(),                               // 16
                activityUpdate.getConfidence(),                         // 17
                activityUpdate.getMethod(),                             // 18
                (activityUpdate.isMoving(actualSpeed, hasSpeed)) ? "Moving" : "Still",    // 19
                (isMoving) ? "Fast" : "Slow",                           // 20
                Utilities.getBatteryLevel(context),                     // 21
                nm.getRssi()                                            // 22
        );
    }


    /**
     * Process the last received location update.
     *
     * Called on receipt of a location and also on timeout/restart with the last known location.
     */
    private void processLocation(Location location)
    {
        // Initialize working variables with defaults
        double calcSpeed = 0.0;
        boolean validCalcSpeed = false;
        int calcHeading = 0;

        // Speed is derived only in moving mode; heading always, for logging.
        if (lastLocation != null) {
            if (isMoving) {
                // Calc speed based on the last 2 locations
                calcSpeed = calculateSpeed(lastLocation, location);
                if (calcSpeed < MAX_CALC_SPEED) {
                    validCalcSpeed = true;
                }
                else {
                    Log.debug("Calc speed rejected - {} > {}", calcSpeed, MAX_CALC_SPEED);
                }
            }

            // Calc heading even if not moving to log for debugging
            calcHeading = calculateHeading(lastLocation, location);
        }

        // Updated before the send checks, so the next derivation uses this fix even if its send is
        // rejected.
        lastLocation = location;

        // Calculate speed
        double speed = 0.0;
        boolean hasSpeed = false;

        // Reported speed wins; derived speed is used only when it passed the MAX_CALC_SPEED check.
        if (location.hasSpeed())
        {
            // Location has speed - use it
            speed = Utilities.metersPerSecToMPH(location.getSpeed());
            hasSpeed = true;
        }
        else if (validCalcSpeed)
        {
            // Do we have calculated speed
            Log.debug("Speed not available - using calc value: {}", calcSpeed);

            speed = calcSpeed;
            hasSpeed = true;
        }

        if (speed < 0)
        {
            // Zero if negative
            Log.error("Speed {} < 0 - forcing to 0", speed);
            speed = 0.0;
        }

        // Calculate heading
        int heading = 0;

        if (location.hasBearing())
        {
            // Location has heading - use it
            heading = (int)(location.getBearing() + 0.5);
        }
        else if (isMoving)
        {
            // Do we have calculated heading
            Log.debug("Heading not available - using calc value: {}", calcHeading);

            heading = calcHeading;
        }

        // Bearing rounding can yield 360, for example 359.7, which this check turns into 0.
        if ((heading < 0) || (heading > 359))
        {
            // Heading is invalid
            Log.error("Heading {} < 0 || > 359 - forcing to 0", heading);
            heading = 0;
        }

        // Reset the nextSendAt
        disableLocationUpdates();
        // The next send is measured from now, not from the fix time, unless a saved value is
        // restored.
        setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);

        long secondsSinceLastReport = 0;
        if (lastSentLocation != null) {
            // Based on fix timestamps, truncated to whole seconds; 0 until a fix has been sent.
            secondsSinceLastReport = (location.getTime()-lastSentLocation.getTime())/1000;
        }
        lastSentLocation = location;

        // Log location
        logLocation(
                location, (int)(secondsSinceLastReport),
                calcHeading, calcSpeed,
                speed, hasSpeed, activityUpdate
        );

        // Call the onLocationUpdate listener function as needed
        if (Utilities.isZeroLatLon(location.getLatitude(),location.getLongitude())) {
            // Do not allow Gulf of Guinea Locations to be transmitted
            Log.error("Location lat={} lon={} - rejecting send",
                SanitizedLocationUtility.sanitizeLatLong(location.getLatitude()),
                SanitizedLocationUtility.sanitizeLatLong(location.getLongitude()));
        }
        else {
            // A fix rejected here has still reset the schedule above.
            locationUpdateListener.onLocationUpdate(location, speed, hasSpeed, heading, activityUpdate);
        }

        // Make sure this confidence is 100
        if (activityUpdate.isInitialMovementDetect()) {
            // Set after the listener call, so during that call the listener sees the earlier
            // confidence.
            activityUpdate.setConfidence(100);
        }
    }

    /**
     * Process pending activity updates.
     */
    private void processPendingActivityUpdates() {
        if (!pendingActivityUpdates.isEmpty()) {
            // Oldest update first, one per call.
            activityUpdate = pendingActivityUpdates.get(0);
            if (!activityUpdate.isInitialMovementDetect()) {
                isMoving = activityUpdate.isMoving() || dataAccess.getForcePingRate();
            }
            pendingActivityUpdates.remove(0);
            Log.info("processPendingActivityUpdates(): Found pending activity update: {}", activityUpdate.toString());
            updateLocationInterval();
        }
    }

    /**
     * Sends a broadcast indicating the current moving or fast/slow status.
     */
    private void sendTrackingStatusBroadcast(boolean FT_active)
    {
        Log.debug("sendTrackingStatusBroadcast(): fastTrackingActive={}", FT_active);

        Intent intent = new Intent("com.sollaren.customappbuilder.broadcast.TRACKING_STATUS");
        intent.putExtra("com.sollaren.customappbuilder.broadcast.FAST_TRACKING_ACTIVE", FT_active);
        Broadcast.send(context, intent);
    }

    /**
     * Set the nextSendAt based on the specified cmd.
     *
     * @param cmd NOW or NEXT_SEND_INTERVAL.
     */
    private void setNextSendAt(NextSendAtCmd cmd) {
        long elapsedRealtime = SystemClock.elapsedRealtime();

        nextSendAt = elapsedRealtime;

        if (cmd == NextSendAtCmd.NEXT_SEND_INTERVAL) {
            // Zero means nothing is saved. The saved value is absolute and may already be past, in
            // which case the next tick starts a new attempt at once.
            if (savedNextSendAt > 0) {
                // Restore saved value
                nextSendAt = savedNextSendAt;
                savedNextSendAt = 0;
                Log.debug("Next send at(saved): {} {}", cmd, nextSendAt);
            }
            else {
                // Update next send time
                long duration =
                        (isMoving ? dataAccess.getTrackingInterval() * 1000 : NOT_MOVING_SEND_INTERVAL);

                nextSendAt += duration;

                Log.debug("Next send at: {} {} + {} = {}", cmd, elapsedRealtime, duration, nextSendAt);
            }
        }
        else {
            Log.debug("Next send at: {} {}", cmd, nextSendAt);
        }
    }


    /**
     * Update the location update interval.
     */
    private void updateLocationInterval()
    {
        // Nothing changes during an attempt; queued updates come back here through
        // processPendingActivityUpdates.
        if (!locationInProgress) {
            if (activityUpdate.isInitialMovementDetect()) {
                // Save nextSendAt for when location completes
                savedNextSendAt = nextSendAt;

                // Handle initialMovementDetect as a special case
                Location lastKnownLocation = locationUpdateListener.getLastKnownLocation(MAX_LAST_KNOWN_LOCATION_AGE);

                // A fix no older than 5 minutes that passes the accuracy check is sent at once.
                // locationInProgress is set to mirror a normal attempt; processLocation clears it
                // again.
                if ((lastKnownLocation != null) && isLocationAccurate(lastKnownLocation)) {
                    // Set location in progress
                    locationInProgress = true;

                    // Process the location
                    processLocation(lastKnownLocation);
                } else
                {
                    if (locationUpdateListener.isGpsLocationEnabled() && locationUpdateListener.isGpsLocationPermissionGranted())
                    {
                        Log.debug("updateLocationInterval(): Last known location not available");

                        // Process GPS location now
                        setNextSendAt(NextSendAtCmd.NOW);

                        enableLocationUpdates(true);
                    }
                    else if (locationUpdateListener.isNetworkLocationEnabled() && locationUpdateListener.isNetworkLocationPermissionGranted())
                    {
                        Log.debug("updateLocationInterval(): Last known location not available");

                        // Log warnings as needed
                        if (!locationUpdateListener.isGpsLocationEnabled()) {
                            Log.error("updateLocationInterval(): GPS location disabled");
                        }

                        if (!locationUpdateListener.isGpsLocationPermissionGranted()) {
                            Log.error("updateLocationInterval(): GPS location permission denied");
                        }

                        // Process Network location now
                        setNextSendAt(NextSendAtCmd.NOW);

                        // GPS timeout case - force gpsTimeout true
                        gpsTimeout = true;

                        enableLocationUpdates(false);
                    }
                    else
                    {
                        // No provider: nothing is started, and savedNextSendAt stays set until the
                        // next NEXT_SEND_INTERVAL call restores it.
                        Log.debug("updateLocationInterval(): Last known location not available");

                        // Log warnings as needed
                        if (!locationUpdateListener.isNetworkLocationEnabled()) {
                            Log.error("updateLocationInterval(): Network location disabled");
                        }

                        if (!locationUpdateListener.isNetworkLocationPermissionGranted()) {
                            Log.error("updateLocationInterval(): Network location permission denied");
                        }
                    }
                }
            }
            else {
                // Normal processing, not initialMovementDetect
                if ((lastMovingState != isMoving)) {

                    if (isMoving) {
                        // Process GPS location now
                        setNextSendAt(NextSendAtCmd.NOW);

                        enableLocationUpdates(true);

                        sendTrackingStatusBroadcast(true);
                    }
                    else {
                        // Going still pushes the next send out by the not-moving interval of one
                        // hour.
                        setNextSendAt(NextSendAtCmd.NEXT_SEND_INTERVAL);

                        sendTrackingStatusBroadcast(false);
                    }

                    lastMovingState = isMoving;
                }
            }
        }
        else {
            Log.debug("updateLocationInterval(): Location in progress");
        }
    }
}
