/*
 * Holds one detected activity sample: its wall-clock timestamp, DetectedActivity type, confidence
 * and the method that produced it. It answers whether the sample counts as movement: bicycle,
 * foot, vehicle, running and walking do, while still, tilting, unknown and any other type do not.
 * A speed check can further force a sample to not moving. Accelerometer samples with zero
 * confidence are flagged as the initial movement detection.
 */
package com.sollaren.customappbuilder.location;

import com.google.android.gms.location.DetectedActivity;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityUpdate {
    private static final Logger Log = LoggerFactory.getLogger(ActivityUpdate.class);


    /**
     * Intent extra key under which the producing method, one of the METHOD constants, travels with
     * an activity intent.
     */
    public static final String ACTIVITY_METHOD = "com.sollaren.customappbuilder.location.ACTIVITY_METHOD";


    public static final int METHOD_ACTIVITY_RECOGNITION_API = 1;

    public static final int METHOD_ACCELEROMETER = 2;

    /**
     * Any type not listed, including unrecognised values, falls back to Unknown.
     */
    public static String typeToString(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "Vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "Bicycle";
            case DetectedActivity.ON_FOOT:
                return "Foot";
            case DetectedActivity.STILL:
                return "Still";
            case DetectedActivity.TILTING:
                return "Tilting";
            case DetectedActivity.WALKING:
                return "Walking";
            case DetectedActivity.RUNNING:
                return "Running";
            case DetectedActivity.UNKNOWN:
            default:
                return "Unknown";
        }
    }

    /**
     * Speeds at or below this value make isMoving(speed, true) report not moving.
     */
    private final static double MOVEMENT_SPEED_THRESHOLD = 1.5d;

    private long timestamp;
    private int type;
    private int confidence;
    private int method;

    /**
     * Defaults to a still sample at full confidence stamped with the current time; method 0
     * matches neither METHOD constant.
     */
    public ActivityUpdate() {
        this.timestamp = System.currentTimeMillis();
        this.type = DetectedActivity.STILL;
        this.confidence = 100;
        this.method = 0;
    }

    public ActivityUpdate(long timestamp, int type, int confidence, int method) {
        this.timestamp = timestamp;
        this.type = type;
        this.confidence = confidence;
        this.method = method;
    }

    public int getConfidence() {
        return confidence;
    }

    public int getMethod() {
        return method;
    }

    public String getName() {
        return typeToString(type);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public boolean isInitialMovementDetect() {
        return (this.method == METHOD_ACCELEROMETER) &&
                (this.confidence == 0);
    }

    public boolean isMoving() {
        switch (type) {
            case DetectedActivity.ON_BICYCLE:
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.IN_VEHICLE:
            case DetectedActivity.RUNNING:
            case DetectedActivity.WALKING:
                return true;
            case DetectedActivity.TILTING:
            case DetectedActivity.UNKNOWN:
            case DetectedActivity.STILL:
            default:
                return false;
        }
    }

    /**
     * The speed check can only turn moving into not moving, never the reverse: WALKING at speed
     * 1.5 with detectMotion true gives false, while speed 2.0 gives true. With detectMotion false
     * the speed is ignored.
     */
    public boolean isMoving(double speed, boolean detectMotion) {
        boolean isMoving = isMoving();

        // Force to "not moving" if below a speed threshold
        if (detectMotion) {
            if (speed <= MOVEMENT_SPEED_THRESHOLD) {
                Log.debug("Activity speed {} < {} - forcing not moving", speed, MOVEMENT_SPEED_THRESHOLD);
                isMoving = false;
            }
        }

        return isMoving;
    }

    public void setConfidence(int confidence) {
        this.confidence = confidence;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Time: %d Name: %s Confidence: %d Method: %d", this.timestamp, getName(), this.confidence, this.method);
    }
}
