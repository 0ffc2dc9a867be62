/*
 * Runs one password-status request per job run and turns its outcome into the delay it returns. It
 * marks the shared state as SENDING, hands itself to the API client as the callback, and blocks on
 * syncObj until the state changes. It then broadcasts a password expiration notice on success or
 * shortens the delay to the error interval on failure. A cancelled job returns 0, whatever the
 * request outcome.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.transport.ICabApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordStatusJobWork extends BaseJobWork {
    public static final Logger Log = LoggerFactory.getLogger(PasswordStatusJobWork.class);

    public final static String TAG = "password_status_job_work";

    /**
     * 86,400,000 ms is 24 hours, the delay after a normal run.
     */
    public final static int PASSWORD_STATUS_CHECK_INTERVAL_MS = 86400000;
    /**
     * 3,600,000 ms is 1 hour, the shorter delay after a failed request.
     */
    public final static int PASSWORD_STATUS_CHECK_ERROR_INTERVAL_MS = 3600000;

    public PasswordStatusJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        String tag = TAG;
        Log.debug("Start {}", tag);

        // The default delay is set first so that the error branch and the cancel check below can
        // override it.
        nextSchedule = PASSWORD_STATUS_CHECK_INTERVAL_MS;

        if (okToDoJobWork(true)) {
            state = StateEnum.SENDING;
            // Passing this as the callback means the wait below ends only when code holding
            // syncObj moves state out of SENDING and notifies.
            cabApiClient.getPasswordStatus(tag, this);
            // The state is checked under the lock, so a request that finished before
            // this point skips the wait. The wait has no timeout; an interrupt is logged and
            // treated as a failed request.
            synchronized (syncObj) {
                while (state == StateEnum.SENDING) {
                    try {
                        syncObj.wait();
                    } catch (InterruptedException ex) {
                        Log.error("run(): ", ex);
                        Thread.currentThread().interrupt();
                        state = StateEnum.ERROR;
                    }
                }
            }

            if (state != StateEnum.ERROR) {
                // Send a broadcast to the app
                Broadcast.send(context, "com.sollaren.customappbuilder.broadcast.PASSWORD_EXPIRATION_NOTIFY");
            } else {
                // Set interval for error retry
                if (nextSchedule != 0) {
                    // A zero delay set while the request ran is kept rather than replaced by the
                    // retry interval.
                    nextSchedule = PASSWORD_STATUS_CHECK_ERROR_INTERVAL_MS;
                }
            }
        }

        if (job.isCancelled()) {
            Log.debug("Job is cancelled");
            nextSchedule = 0;
        }

        Log.debug("Finished {} - next schedule: {}", tag, nextSchedule);

        return nextSchedule;
    }
}
