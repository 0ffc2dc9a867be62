/*
 * Runs one refresh by calling cabApiClient.getSetup with itself as the callback, then blocks on
 * syncObj until state leaves SENDING. The wait ends only when another thread changes state and
 * notifies syncObj, or when the thread is interrupted. The return value is the delay before the
 * next run: RETRY_INTERVAL_MS after an error when no login error is stored, and 0 otherwise. A
 * cancelled job always returns 0 and also cancels requests tagged TAG.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityIdCounterRefreshJobWork extends BaseJobWork
{
    public static final Logger Log = LoggerFactory.getLogger(EntityIdCounterRefreshJobWork.class);

    public static final String TAG = "entity_id_counter_refresh_job_work";
    public static final int RETRY_INTERVAL_MS = 60000;

    public EntityIdCounterRefreshJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient)
    {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob baseJob)
    {
        Log.debug("Start {}", TAG);
        // Zero is returned unless an error below sets a retry delay.
        nextSchedule = 0;

        if (okToDoJobWork(false))
        {
            state = StateEnum.SENDING;
            cabApiClient.getSetup(TAG, this);

            // Skips the wait when getSetup has already changed state before returning.
            if (state == StateEnum.SENDING)
            {
                // The while loop re-checks state, so a spurious wakeup does not end the wait
                // early.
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
                        // An interrupt ends the wait with state possibly still SENDING. That is
                        // not ERROR, so no retry delay is set.
                        Log.error("run(): ", e);
                    }
                }
            }

            // Retry sooner after an error unless there is a login error
            if (state == StateEnum.ERROR && dataAccess.getLoginError() == null)
            {
                // For example, a failed fetch returns 60000 ms, asking for another run about a
                // minute later.
                nextSchedule = RETRY_INTERVAL_MS;
            }
        }

        if (baseJob.isCancelled())
        {
            Log.debug("Job is cancelled");
            nextSchedule = 0;
            // The wait may have ended by interrupt while the request was still pending, so
            // requests queued under TAG are dropped here.
            TransportManager.getInstance().cancelRequest(TAG);
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
