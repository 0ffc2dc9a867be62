/*
 * Job for the password status tag, scheduled by JobMgr only on secure builds; its static helpers
 * go through BaseJob's shared runner, and startJob replaces any request already present for the
 * tag.
 */
package com.sollaren.customappbuilder.jobs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordStatusJob extends BaseJob {
    public static final Logger Log = LoggerFactory.getLogger(PasswordStatusJob.class);
    public static final String TAG = "password_stats_job";

    public PasswordStatusJob() {
        super();
    }

    public static void cancelJob() {
        jobRunner.cancelJob(TAG);
    }

    /**
     * Reuses the 10 s window constant as the delay, so with the same offset the first run falls
     * between 10 and 20 s after scheduling.
     */
    public static long getStartupDelay() {
        return BaseJob.DEFAULT_SCHEDULE_WINDOW_END_OFFSET_MS;
    }

    public static void scheduleJob(long delayMs) {
        jobRunner.scheduleJob(TAG, delayMs, DEFAULT_SCHEDULE_WINDOW_END_OFFSET_MS,
                DEFAULT_BACKOFF_DELAY_MS);
    }

    public static void startJob() {
        jobRunner.startJob(TAG, DEFAULT_BACKOFF_DELAY_MS, true);
    }
}
