/*
 * Watches the accelerometer over timed windows and reports sustained motion to an
 * ISensorMotionListener. start registers for sensor events and opens a window. onSensorChanged
 * takes its first reading as a baseline, counts later readings whose summed axis change is above
 * the force threshold, and closes the window when its time runs out or motion is seen. Each closed
 * window moves an instance counter up if motion was seen and down if not, and that counter
 * survives across windows. monitorDuration is a watchdog to poll while a window is open; stop and
 * abort unregister from the sensor.
 */
package com.sollaren.customappbuilder.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class SensorMonitor implements SensorEventListener
{
    /**
     * A reading counts as motion when the summed axis change is strictly greater than this, and
     * one such reading is enough to mark the window as moving.
     */
    private static final float FORCE_THRESHOLD = 1.0f;
    private static final int MOTION_THRESHOLD = 1;
    /**
     * The instance counter is capped here and never drops below zero, so it always stays in the
     * range 0 to 6.
     */
    private static final int MOTION_INSTANCE_THRESHOLD = 6;
    private static final Logger Log = LoggerFactory.getLogger(SensorMonitor.class);

    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Per-window state; start resets lastUpdate and motionCounter, but motionInstanceCounter is
     * kept until stop(true).
     */
    private long now = 0;
    private long timeDiff = 0;
    private long firstUpdate = 0;
    private long lastUpdate = 0;
    private float x = 0;
    private float y = 0;
    private float z = 0;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    private float force = 0;

    private long monitorDuration;
    private long startedAt;

    private int motionCounter = 0;
    private int motionInstanceCounter = 0;
    private ISensorMotionListener sensorMotionListener = null;
    private boolean acceptSensorChanges = false;

    public SensorMonitor(Context context, ISensorMotionListener sensorMotionListener)
    {
        this.context = context;
        this.sensorMotionListener = sensorMotionListener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Events are ignored once stop has cleared the flag, even if one was already queued before
        // unregistering.
        if (acceptSensorChanges)
        {
            now = event.timestamp;
            x = event.values[0];
            y = event.values[1];
            z = event.values[2];

            // lastUpdate is 0 only on the first event after start, so that event just records the
            // window start and the baseline values.
            if (lastUpdate == 0)
            {
                firstUpdate = now;
                lastUpdate = firstUpdate;
                lastX = x;
                lastY = y;
                lastZ = z;
            }
            else
            {
                timeDiff = now - lastUpdate;
                if (timeDiff > 0)
                {
                    // Signed axis changes are summed before the absolute value is taken. From (0,
                    // 0, 9.8) to (0.5, 0.3, 9.9), 10.7 minus 9.8 gives 0.9, which is not motion; a
                    // change of +1 on x and -1 on y sums to 0.
                    force = Math.abs(x + y + z - lastX - lastY - lastZ);

                    if (Float.compare(force, FORCE_THRESHOLD) > 0)
                    {
                        Log.debug("Motion detected");
                        motionCounter++;
                        if (motionCounter == MOTION_THRESHOLD)
                        {
                            Log.debug("Motion detected threshold achieved: {}", MOTION_THRESHOLD);
                            // With firstUpdate at 0, the elapsed value below becomes the raw event
                            // timestamp in milliseconds, so the window closes as soon as that
                            // value exceeds monitorDuration.
                            firstUpdate = 0;
                        }
                    }

                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    lastUpdate = now;

                    // Event timestamps are in nanoseconds, so dividing by 1,000,000 gives
                    // milliseconds. For example, 8,200,000,000 minus 5,000,000,000 is 3200 ms,
                    // which closes a 3000 ms window.
                    if (((lastUpdate - firstUpdate) / 1000000L) > monitorDuration)
                    {
                        stop(false);

                        if (motionCounter >= MOTION_THRESHOLD)
                        {
                            if (motionInstanceCounter < MOTION_INSTANCE_THRESHOLD)
                            {
                                motionInstanceCounter++;
                            }
                            Log.debug("Monitor duration complete - motion detected - instance:{}", motionInstanceCounter);
                            // The listener is called only at instance 1 (onMotion(0)) and at
                            // instance 6 (onMotion(100)). Instances 2 to 5 are silent, and every
                            // later moving window at the cap calls onMotion(100) again.
                            if (motionInstanceCounter == 1)
                            {
                                sensorMotionListener.onMotion(0);
                            }
                            else if (motionInstanceCounter >= MOTION_INSTANCE_THRESHOLD)
                            {
                                sensorMotionListener.onMotion(100);
                            }
                        }
                        else
                        {
                            if (motionInstanceCounter > 0)
                            {
                                motionInstanceCounter--;
                            }
                            Log.debug("Monitor duration complete - motion not detected - instance:{}", motionInstanceCounter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a window of the given length in milliseconds. startedAt uses elapsedRealtime because
     * the watchdog compares it with that same clock.
     */
    public void start(long milliseconds)
    {
        Log.debug("Starting motion check - duration:{}", milliseconds);
        this.monitorDuration = milliseconds;
        lastUpdate = 0;
        motionCounter = 0;
        acceptSensorChanges = true;
        startedAt = SystemClock.elapsedRealtime();
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Unregisters from the sensor. A true clearData also resets the instance counter so the next
     * window starts from zero.
     */
    public void stop(boolean clearData)
    {
        Log.debug("Stopping motion check");
        acceptSensorChanges = false;
        sensorManager.unregisterListener(this);
        if (clearData)
        {
            motionInstanceCounter = 0;
        }
    }

    /**
     * Backstop for when events stop arriving. Once 1.5 times the duration has passed (4500 ms for
     * a 3000 ms window), it closes the window and counts it as having no motion.
     */
    public void monitorDuration()
    {
        if (acceptSensorChanges)
        {
            Log.debug("Monitoring motion check duration");
            if ((SystemClock.elapsedRealtime() - startedAt) > (monitorDuration * 1.5)) // in case onSensorChanged() fails - timer to stop sensor
            {
                Log.debug("Motion check duration timeout");
                stop(false);
                if (this.motionInstanceCounter > 0)
                {
                    this.motionInstanceCounter--;
                }
                Log.debug("Monitor duration complete - motion not detected - instance:{}", this.motionInstanceCounter);
            }
        }
    }

    public void abort()
    {
        Log.debug("Aborting motion check");
        stop(true);
    }
}
