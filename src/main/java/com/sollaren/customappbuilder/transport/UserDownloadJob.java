/*
 * Registers a user download job with the shared jobRunner under TAG, started after a four-hour
 * delay.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.jobs.BaseJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDownloadJob extends BaseJob {
    public static final String TAG = "user_download_job";
    public static final Logger Log = LoggerFactory.getLogger(UserDownloadJob.class);

    public static long getStartupDelay() {
        // 1000 × 60 × 60 × 4 = 14,400,000 ms, four hours.
        return (1000 * 60 * 60 * 4);
    }

    public static void scheduleJob(long startupDelayMs) {
        jobRunner.scheduleJob(TAG, startupDelayMs, 10000, 30000);
    }

    public static void startJob() {
        jobRunner.startJob(TAG, 30000);
    }
}
