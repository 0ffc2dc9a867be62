/*
 * Static helpers that cancel, schedule or start the job registered under the purge_job tag through
 * the shared jobRunner, with fixed timings: a 2 minute startup delay, a 10 second interval and a
 * 30 second retry interval.
 */
package com.sollaren.customappbuilder.jobs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeJob extends BaseJob {
    public static final Logger Log = LoggerFactory.getLogger(PurgeJob.class);

    public final static String TAG = "purge_job";

    private final static long PURGE_INTERVAL_MS = (10 * 1000);
    private final static long PURGE_RETRY_INTERVAL_MS = (30 * 1000);
    private static final long PURGE_JOB_STARTUP_DELAY_MS = (2 * 60 * 1000);

    public static void cancelJob() {
        jobRunner.cancelJob(TAG);
    }

    public static long getStartupDelay() {
        return PURGE_JOB_STARTUP_DELAY_MS;
    }

    public static void scheduleJob(long startupInterval) {
        jobRunner.scheduleJob(TAG, startupInterval, PURGE_INTERVAL_MS, PURGE_RETRY_INTERVAL_MS);
    }

    public static void startJob() {
        jobRunner.startJob(TAG, PURGE_RETRY_INTERVAL_MS);
    }
}
