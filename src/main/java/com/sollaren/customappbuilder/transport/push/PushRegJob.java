/*
 * Static entry points that schedule, start or cancel the push-registration job under TAG through
 * the shared jobRunner; getStartupDelay supplies a 20-second delay that callers can pass to
 * scheduleJob.
 */
package com.sollaren.customappbuilder.transport.push;

import com.sollaren.customappbuilder.jobs.BaseJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushRegJob extends BaseJob {

    public static final Logger Log = LoggerFactory.getLogger(PushRegJob.class);

    public static final String TAG = "push_reg_job";

    public static long getStartupDelay() {
        return 20000L; // 20 sec
    }

    public static void scheduleJob(long delayMS) {
        jobRunner.scheduleJob(TAG, delayMS, 10000L, 30000L);
    }

    public static void startJob() {
        jobRunner.startJob(TAG, 30000L);
    }

    public static void cancelJob() {
        jobRunner.cancelJob(TAG);
    }
}
