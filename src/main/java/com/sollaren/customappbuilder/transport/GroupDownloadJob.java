/*
 * Static entry points that schedule or start the group download under TAG through jobRunner.
 * getStartupDelay returns 14400000 ms, which is four hours, the same as
 * GroupDownloadJobWork.DOWNLOAD_INTERVAL_MS.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.jobs.BaseJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDownloadJob extends BaseJob
{
    public static final Logger Log = LoggerFactory.getLogger(GroupDownloadJob.class);

    public static final String TAG = "group_download_job";

    public static long getStartupDelay()
    {
        return 14400000L;
    }

    public static void scheduleJob(long delayTime)
    {
        jobRunner.scheduleJob(TAG, delayTime, 10000, 30000);
    }

    public static void startJob()
    {
        jobRunner.startJob(TAG, 30000);
    }
}
