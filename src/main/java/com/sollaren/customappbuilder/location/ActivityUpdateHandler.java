/*
 * Filters activity recognition results and forwards only movement to the listener.
 * processActivityUpdate builds an ActivityUpdate from the most probable activity and the method
 * extra; intents without the extra count as recognition API updates. setActivity rewrites and
 * filters it, then stamps the time of each forwarded update. processMonitorTick reads that stamp
 * and sends one synthetic still update after five minutes without a forwarded update.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityUpdateHandler implements IActivityUpdateHandler {
    private static final Logger Log = LoggerFactory.getLogger(ActivityUpdateHandler.class);

    public static final int ACTIVITY_INTERVAL = (20 * 1000);

    private static final long ACTIVITY_UPDATE_TIMEOUT = (5 * 60 * 1000);

    private static final int ACTIVITY_CONFIDENCE_THRESHOLD = 50;

    private long lastActivityUpdateAt = 0;
    /**
     * Type given to updates not from the recognition API; it starts as ON_FOOT and is only ever
     * replaced by a moving type.
     */
    private int lastMovingActivityType = DetectedActivity.ON_FOOT;

    private IActivityUpdateListener activityUpdateListener = null;
    private Context context;
    private final DateTimeFormatter dtf = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss").withLocale(Locale.US);

    ActivityUpdateHandler(IActivityUpdateListener activityUpdateListener, Context context) {
        this.activityUpdateListener = activityUpdateListener;
        this.context = context;
    }

    @Override
    public void init() {
    }

    @Override
    public void processActivityUpdate(Intent intent) {
        if (!ActivityRecognitionResult.hasResult(intent)) {
            Log.error("Empty activity intent detected");
            return;
        }

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        DetectedActivity da = result.getMostProbableActivity();

        // Get the method from the activity intent
        int method = intent.getIntExtra(ActivityUpdate.ACTIVITY_METHOD, ActivityUpdate.METHOD_ACTIVITY_RECOGNITION_API);

        ActivityUpdate activity = new ActivityUpdate(result.getTime(), da.getType(), da.getConfidence(), method);
        setActivity(activity);
    }

    private void setActivity(ActivityUpdate activity) {

        // Non-API updates take lastMovingActivityType, which is always a moving type, so they
        // never hit the tilting, unknown or not-moving rejections below; only the confidence check
        // can drop them.
        if (activity.getMethod() == ActivityUpdate.METHOD_ACTIVITY_RECOGNITION_API) {
            if (activity.isMoving()) {
                // Save last moving state
                this.lastMovingActivityType = activity.getType();
            }
        } else {
            // Not from the activity recognition API - use the last moving type
            activity.setType(this.lastMovingActivityType);
        }

        Log.debug("A: {} {}% {}", activity.getName(), activity.getConfidence(), activity.getMethod());

        // Check for flip to portrait or landscape
        if (activity.getType() == DetectedActivity.TILTING ||
                activity.getType() == DetectedActivity.UNKNOWN) {
            Log.error("Rejecting activity: {}", activity.getName());
            return;
        } else if (activity.isInitialMovementDetect()) {
            // Initial movement detection is always passed on
        } else if (activity.getConfidence() < ACTIVITY_CONFIDENCE_THRESHOLD) {
            // The initial-movement check runs first, so an accelerometer sample with confidence 0
            // is not rejected here despite being below 50.
            Log.error("Rejecting activity update - confidence {} < {}", activity.getConfidence(), ACTIVITY_CONFIDENCE_THRESHOLD);
            return;
        } else if (!activity.isMoving()) {
            // Confident non-moving samples such as STILL are dropped silently; within this class a
            // still state reaches the listener only through the timeout in processMonitorTick.
            return;
        }

        this.activityUpdateListener.activityUpdate(activity);

        // This uses elapsedRealtime rather than the sample time, so the timeout counts from when
        // the update was forwarded.
        this.lastActivityUpdateAt = SystemClock.elapsedRealtime();
    }

    @Override
    public void processMonitorTick() {
        // Check for an activity update timeout
        long currentRealtime = SystemClock.elapsedRealtime();
        // Zero means nothing forwarded since start or since the last timeout, so the still update
        // is not repeated. A stamp of 1,000,000 and a tick at 1,400,000 give an age of 400,000 >
        // 300,000.
        if (this.lastActivityUpdateAt > 0) {
            long activityAge = currentRealtime - this.lastActivityUpdateAt;
            if (activityAge > ACTIVITY_UPDATE_TIMEOUT) {
                Log.error("Activity update timeout - age {} > {}", activityAge, ACTIVITY_UPDATE_TIMEOUT);
                this.init();
                this.activityUpdateListener.activityUpdate(new ActivityUpdate(System.currentTimeMillis(), DetectedActivity.STILL, 100, 0));
                this.lastActivityUpdateAt = 0;
            }
        }
    }
}
