/*
 * Work for the logout job: each run checks whether logout can finish and otherwise asks to run
 * again in 5 seconds. Logout finishes once push is unregistered, no transport items remain and a
 * location is known, or once 2 minutes have passed since the first run; then a sign-out request is
 * sent and waited on, and the local logout is completed with a broadcast whether or not the
 * request succeeded. A stored login error skips the sign-out and finishes at once. The first run's
 * start time is kept in extras so the timeout spans runs.
 */
package com.sollaren.customappbuilder.jobs;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.location.LocationMgr;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.SanitizedLocationUtility;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutJobWork extends BaseJobWork {
    private static final Logger Log = LoggerFactory.getLogger(LogoutJobWork.class);
    /**
     * Delay returned while the logout criteria are not yet met.
     */
    private static final int LOGOUT_CHECK_INTERVAL_MS = 5 * 1000;
    private static final String LOGOUT_START_TIME = "logout_start_time";
    /**
     * 2 min, or 120000 ms, measured from the first run.
     */
    private static final int LOGOUT_TIMEOUT_MS = 2 * 60 * 1000;
    public static final String TAG = "logout_job_work";

    public LogoutJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    private void finishLogout() {
        Log.debug("finishLogout(): Enter");

        DataAccess.getInstance().finishLogout();
        Broadcast.send("com.sollaren.customappbuilder.broadcast.LOGGED_OUT");
    }

    /**
     * signOut is called while holding syncObj and wait releases it, so a callback on another
     * thread cannot notify before the wait begins; a callback inside signOut on this thread finds
     * state already changed and the loop is skipped. An interrupt leaves state SENDING, which run
     * treats as an error.
     */
    private void sendSignoutRequest(Location location) {
        Log.debug("sendSignoutRequest(): Enter");

        state = StateEnum.SENDING;
        transportError = null;

        final ICabApiClient cabApiClient = TransportManager.getInstance().getCabApiClient();

        synchronized (syncObj) {
            cabApiClient.signOut(DateTime.now(), location, TAG, this);

            try {
                while (state == StateEnum.SENDING) {
                    syncObj.wait();
                }
            } catch (InterruptedException ie) {
                Log.error("sendSignoutRequest(): ", ie);
            }
        }
    }

    @Override
    public long run(Context context, BaseJob baseJob) {
        // Held for the whole run and released in the finally block on every path.
        WakeLocks.acquireTransportThreadWakeLock(context);

        try {
            Log.debug("run(): Start {}", TAG);

            // Default result unless a branch below replaces it.
            nextSchedule = LOGOUT_CHECK_INTERVAL_MS;

            if (dataAccess.getLoginError() != null) {
                log.debug("run(): Login error present - aborting logout");
                nextSchedule = BaseJob.CANCEL;

                finishLogout();
            } else {
                long logoutStartTime;

                // The first run records its start and saves it; later runs reuse it.
                // elapsedRealtime counts from boot, so wall-clock changes do not move the timeout.
                if (extras.containsKey(LOGOUT_START_TIME)) {
                    logoutStartTime = extras.getLong(LOGOUT_START_TIME, 0);
                } else {
                    logoutStartTime = SystemClock.elapsedRealtime();

                    extras.putLong(LOGOUT_START_TIME, logoutStartTime);
                    saveExtras();
                }

                // A start of 1000000 and a current reading of 1125000 give an age of 125000, at or
                // over the timeout, so sign-out is sent even if the other criteria are not met.
                long logoutAge = SystemClock.elapsedRealtime() - logoutStartTime;
                boolean pushUnregistered = dataAccess.isPushUnregistered();
                int transportItemCount = dataAccess.getTransportItemCount();

                // Allow more than a minute by default
                final Location location = LocationMgr.INSTANCE.getLastKnownLocation(context, 70 * 1000);

                if (null != location) {
                    Log.debug("run(): logoutAge={}, pushUnregistered={}, transportCount={}, location={}",
                            logoutAge, pushUnregistered, transportItemCount,
                            SanitizedLocationUtility.toString(location));
                }

                // After the timeout the location may be null and is passed to the sign-out request
                // as null.
                if (logoutAge >= LOGOUT_TIMEOUT_MS ||
                        (pushUnregistered && (0 == transportItemCount) && (null != location))) {
                    sendSignoutRequest(location);

                    if (state == StateEnum.SENT) {
                        Log.debug("run(): Signout sent successfully");
                    } else {
                        Log.debug("run(): Error sending signout");
                    }

                    // Cancels and finishes logout after a failed sign-out as well as a successful
                    // one.
                    nextSchedule = BaseJob.CANCEL;

                    finishLogout();
                } else {
                    Log.debug("run(): Waiting for all logout criteria");
                }
            }

            // Checked after the work, so a cancelled job also stops rescheduling and cancels any
            // outstanding request sent with this tag.
            if (baseJob.isCancelled()) {
                Log.debug("run(): Job is cancelled");

                nextSchedule = BaseJob.CANCEL;

                TransportManager.getInstance().cancelRequest(TAG);
            }

            Log.debug("run(): Finished {} - next schedule: {}", TAG, nextSchedule);

            // BaseJob.onRunJob schedules a new run with this delay, or stops on CANCEL.
            return nextSchedule;
        } finally {
            WakeLocks.releaseTransportThreadWakeLock(context);
        }
    }
}
