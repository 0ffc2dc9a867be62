/*
 * Runs one user download per scheduled run: when okToDoJobWork(true) allows, it starts the API
 * client's getUsers request with itself as the callback, blocks until state leaves SENDING, and
 * returns the delay before the next run, which is 4 hours unless the job was cancelled.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDownloadJobWork extends BaseJobWork {

    public static final Logger Log = LoggerFactory.getLogger(UserDownloadJobWork.class);

    public static final String TAG = "user_download_job_work";
    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, well inside int range.
     */
    public static final int DOWNLOAD_INTERVAL_MS = 4 * 60 * 60 * 1000;

    public UserDownloadJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        Log.debug("Start {}", TAG);

        nextSchedule = DOWNLOAD_INTERVAL_MS;
        if (okToDoJobWork(true)) {
            state = StateEnum.SENDING;
            TransportManager.getInstance().getCabApiClient().getUsers(TAG, this);

            synchronized (syncObj) {
                try {
                    // The loop ends only when another thread holding syncObj moves state off
                    // SENDING and notifies; the while re-checks after spurious wakeups.
                    while (state == StateEnum.SENDING) {
                        syncObj.wait();
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the run still returns the 4-hour
                    // delay.
                    Log.error("run(): ", e);
                }
            }

        }
        else {
            nextSchedule = DOWNLOAD_INTERVAL_MS;
        }

        // Cancellation overrides the schedule with 0 and cancels any request still registered
        // under TAG.
        if (job.isCancelled()) {
            Log.debug("Job is cancelled");
            nextSchedule = 0L;
            TransportManager.getInstance().cancelRequest(TAG);
        }

        Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);
        return nextSchedule;
    }
}
