/*
 * Fetches groups once through the TransportManager client's getGroups, with itself as the
 * callback. It then blocks on syncObj until another thread moves state out of SENDING or the
 * thread is interrupted. It returns DOWNLOAD_INTERVAL_MS whether the fetch succeeded, failed or
 * was skipped, so the next download comes four hours later. Only a cancelled job returns 0, and in
 * that case it also cancels requests tagged TAG.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDownloadJobWork extends BaseJobWork
{
    public static final Logger Log = LoggerFactory.getLogger(GroupDownloadJobWork.class);

    public static final String TAG = "group_download_job_work";
    /**
     * 4 * 60 * 60000 = 14,400,000 ms, which is four hours and fits easily in an int.
     */
    public static final int DOWNLOAD_INTERVAL_MS = 4 * 60 * 60000;

    public GroupDownloadJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient)
    {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob baseJob)
    {
        Log.debug("Start {}", TAG);

        // Default to the regular download interval
        nextSchedule = DOWNLOAD_INTERVAL_MS;

        // Check that the job work may run
        if (okToDoJobWork(true))
        {
            state = StateEnum.SENDING;
            // The client comes from TransportManager, not from the cabApiClient passed to the
            // constructor.
            TransportManager.getInstance().getCabApiClient().getGroups(TAG, this);

            // Skips the wait when getGroups has already changed state before returning.
            if (state == StateEnum.SENDING)
            {
                synchronized (syncObj)
                {
                    try
                    {
                        // Just wake up when the response listener has signalled or on interrupt
                        // whether that was by a jobRunner cancel signal or an unsolicited interrupt
                        while (state == StateEnum.SENDING) syncObj.wait();
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt leaves nextSchedule at the full download interval.
                        Log.error("run(): ", e);
                    }
                }
            }
        }
        else
        {
            // This matches the default, so a skipped run also waits the full four hours.
            nextSchedule = DOWNLOAD_INTERVAL_MS;
        }

        if (baseJob.isCancelled())
        {
            Log.debug("Job is cancelled");
            // Cancellation overrides the interval with 0 and drops any request still pending under
            // TAG.
            nextSchedule = 0;
            TransportManager.getInstance().cancelRequest(TAG);
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
