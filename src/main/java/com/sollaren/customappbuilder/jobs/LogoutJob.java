/*
 * Job for the logout tag with a 1 s execution window in place of the default 10 s. Its startJob
 * keeps any request already present for the tag rather than replacing it.
 */
package com.sollaren.customappbuilder.jobs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutJob extends BaseJob {
    public static final Logger Log = LoggerFactory.getLogger(LogoutJob.class);
    private static final long SCHEDULE_WINDOW_END_OFFSET_MS = 1000;
    public static final String TAG = "logout_job";

    public LogoutJob() {
        super();

        scheduleWindowEndOffsetMs = SCHEDULE_WINDOW_END_OFFSET_MS;
    }

    public static void scheduleJob(long delay) {
        jobRunner.scheduleJob(TAG, delay, SCHEDULE_WINDOW_END_OFFSET_MS, DEFAULT_BACKOFF_DELAY_MS);
    }

    /**
     * Passing false means a repeated start leaves a running or pending logout request alone.
     */
    public static void startJob() {
        jobRunner.startJob(TAG, DEFAULT_BACKOFF_DELAY_MS, false);
    }
}
