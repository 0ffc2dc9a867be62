/*
 * Job work that deletes stored history data, passing the current wall-clock time, whenever
 * okToDoJobWork(false) allows it. It asks to run again after 24 hours, or returns 0 if the job was
 * cancelled.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.transport.ICabApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurgeJobWork extends BaseJobWork {
    public static final Logger Log = LoggerFactory.getLogger(PurgeJobWork.class);

    public final static String TAG = "purge_job_work";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, well within int range.
     */
    public final static int PURGE_INTERVAL_MS = (24 * 60 * 60 * 1000);

    public PurgeJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        String tag = TAG;
        Log.debug("Start {}", tag);

        nextSchedule = PURGE_INTERVAL_MS;

        if (okToDoJobWork(false)) {
            dataAccess.purgeHistoryData(context, System.currentTimeMillis());
        }

        if (job.isCancelled()) {
            Log.debug("Job is cancelled");
            nextSchedule = 0;
        }

        Log.debug("Finished {} - next schedule: {}", tag, nextSchedule);

        return nextSchedule;
    }
}
