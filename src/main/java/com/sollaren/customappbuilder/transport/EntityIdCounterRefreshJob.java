/*
 * Static entry points that schedule or start this job under TAG through the shared jobRunner. A
 * startup delay of zero lets it be scheduled with no initial wait.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.jobs.BaseJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityIdCounterRefreshJob extends BaseJob
{
    public static final Logger Log = LoggerFactory.getLogger(EntityIdCounterRefreshJob.class);

    public static final String TAG = "entity_id_counter_refresh_job";

    public static long getStartupDelay()
    {
        return 0L;
    }

    public static void scheduleJob(long delayTime)
    {
        // The two trailing numbers pass straight to jobRunner unchanged.
        jobRunner.scheduleJob(TAG, delayTime, 10000, 30000);
    }

    public static void startJob()
    {
        jobRunner.startJob(TAG, 30000, false);
    }
}
