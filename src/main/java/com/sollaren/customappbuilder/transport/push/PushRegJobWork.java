/*
 * Performs the push-registration job under a wake lock that the outer finally always releases.
 * While okToDoJobWork(true) allows, each loop pass does one of two things. It fetches a Firebase
 * token when the user is logged in, not logging out, not in login setup and not yet registered.
 * Otherwise it processes one queued registration and waits on syncObj until the API client
 * callback moves state off SENDING. Registration attempts back off across runs, using a counter
 * and a backoff level kept in extras. The returned nextSchedule is 30 seconds by default, 24 hours
 * when nothing is pending, 0 on cancel or logout, and -1 on exceptions and on some errors.
 */
package com.sollaren.customappbuilder.transport.push;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.jobs.BaseJobWork;
import com.sollaren.customappbuilder.models.PushRegItem;
import com.sollaren.customappbuilder.transport.ICabApiClient;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushRegJobWork extends BaseJobWork {

    public static final Logger Log = LoggerFactory.getLogger(PushRegJobWork.class);

    public static final String TAG = "push_reg_job_work";
    /**
     * 86,400,000 ms and 30,000 ms, both within int range; the short delay is the default each run
     * starts from.
     */
    public static final int PUSH_REG_LONG_DELAY_MS =  24 * 60 * 60 * 1000;
    public static final int PUSH_REG_SHORT_DELAY_MS = 30 * 1000;
    private static final String GCM_ATTEMPT_COUNT = "gcm_attempt_count";
    private static final String GCM_ATTEMPT_BACKOFF = "gcm_attempt_backoff";
    private static final int GCM_REG_ATTEMPT_MAX_BACKOFF = 10;
    private static final int CANCEL_DELAY_MS = 2 * 60 * 1000;
    /**
     * 30 * 86,400 = 2,592,000 seconds; passed to getNextPushReg to find registrations that are due
     * for a refresh.
     */
    public static final int PUSH_REG_TTL = 30 * 24 * 60 * 60;     //  30 days, in seconds

    public PushRegJobWork(IDataAccess dataAccess, ICabApiClient cabApiClient) {
        super(TAG, Log, dataAccess, cabApiClient);
    }

    @Override
    public long run(Context context, BaseJob job) {
        WakeLocks.acquirePushThreadWakeLock(context);
        try {
            Log.debug("Start {}", TAG);
            nextSchedule = PUSH_REG_SHORT_DELAY_MS;

            // Both values default to 0 when nothing was saved, and they carry over between runs
            // only through saveExtras at the end.
            int attemptCount = extras.getInt(GCM_ATTEMPT_COUNT, 0);
            int attemptBackoff = extras.getInt(GCM_ATTEMPT_BACKOFF, 0);

            // Becomes true once the loop body has run, and is used at the end to stop rescheduling
            // during logout.
            boolean itemProcessed = false;

            try {
                while (okToDoJobWork(true)) {
                    itemProcessed = true;

                    if (!dataAccess.isGcmRegistered() && !cabApiClient.isLoginAndSetupInProgress() && dataAccess.isLoggedIn() && !dataAccess.isLoggingOut()) {
                        // Trace with repeated failures, starting from backoff 0. On the first run
                        // the count is 1, the attempt fails and backoff becomes 1. On the next run
                        // the count is 1, and 1<1 is false, so it attempts, fails and backoff
                        // becomes 2. On the run after that, the count of 1 is below 2, so it holds
                        // off and keeps the count. On the following run the count is 2 and it
                        // attempts again. After n failures, n-1 runs are skipped.
                        attemptCount++;

                        // hold off while the attempt count is below the current backoff
                        if (attemptCount < attemptBackoff) {
                            Log.error("Push registration hold off due to errors");
                            break; // out of while loop
                        }

                        // register the app for push
                        try {
                            Log.debug("Attempting Push registration");

                            String newRegId = FirebaseUtils.getToken();
                            // An empty token becomes an IllegalStateException so it takes the same
                            // backoff path as any IllegalStateException from getToken.
                            if (TextUtils.isEmpty(newRegId)) {
                                throw new IllegalStateException("Returned Push regid is empty");
                            }

                            Log.debug("Push registration successful, regid: {}", newRegId);
                            dataAccess.saveGCMRegId(newRegId);

                            dataAccess.setGcmRegistered(true);
                            // There is no break after success: the next pass sees the device
                            // registered and moves on to queue processing in the same run.
                            attemptCount = 0;
                            attemptBackoff = 0;
                        } catch (IllegalStateException e) {
                            Log.error("Error during push registration", e);

                            // The registration failed, so increase the backoff
                            attemptBackoff++;
                            // The cap of 10 limits the hold-off to at most 9 skipped runs between
                            // attempts.
                            if (attemptBackoff > GCM_REG_ATTEMPT_MAX_BACKOFF) {
                                attemptBackoff = GCM_REG_ATTEMPT_MAX_BACKOFF;
                            }

                            // The count restarts so the hold-off is measured from this failure;
                            // the break leaves nextSchedule at its short default unless the
                            // end-of-run checks change it.
                            attemptCount = 0;
                            break; // out of while loop
                        }
                    } else {
                        // Reached when the device is already registered, or when registration must
                        // wait (not logged in, logging out, or login setup in progress); queued
                        // items are still processed in those cases.
                        Log.debug("Checking for work");

                        PushRegItem pushRegItem = null;

                        // Get the next push registration (processing state 4)
                        pushRegItem = dataAccess.getNextPushReg(4, true, 0);
                        // state is set to SENDING before dispatch, and branches that finish
                        // locally overwrite it with SENT or ERROR, so the wait below is skipped
                        // for them.
                        if (pushRegItem != null) {
                            // synchronize ourselves to the result of the background thread
                            state = StateEnum.SENDING;

                            // item states: 1 = add, 2 = update, 3 = delete
                            if (pushRegItem.getState() == 1) {
                                // Adds and updates are deleted locally during logout, and they
                                // fail with ERROR when the device is not yet registered for push,
                                // which ends the loop.
                                if (dataAccess.isLoggingOut()) {
                                    dataAccess.deletePushReg(pushRegItem);
                                    state = StateEnum.SENT;
                                } else if (dataAccess.isGcmRegistered()) {
                                    cabApiClient.getPushRegId(pushRegItem, TAG, this);
                                } else {
                                    state = StateEnum.ERROR;
                                }
                            } else if (pushRegItem.getState() == 2) {
                                if (dataAccess.isLoggingOut()) {
                                    dataAccess.deletePushReg(pushRegItem);
                                    state = StateEnum.SENT;
                                } else if (dataAccess.isGcmRegistered()) {
                                    cabApiClient.updatePushReg(pushRegItem, TAG, this);
                                } else {
                                    state = StateEnum.ERROR;
                                }
                            } else if (pushRegItem.getState() == 3) {
                                // A delete with no regId has nothing to remove on the server, so
                                // the row is deleted locally and counted as sent.
                                if (pushRegItem.getRegId() != null) {
                                    cabApiClient.deletePushReg(pushRegItem, TAG, this);
                                } else {
                                    state = StateEnum.SENT;
                                    dataAccess.deletePushReg(pushRegItem);
                                }
                            } else {
                                // Caught by the outer handler, which sets nextSchedule to -1.
                                throw new IllegalStateException("Unknown push registration item state");
                            }

                            synchronized (syncObj) {
                                // Waits for the callback, which receives this object, to change
                                // state and notify on syncObj; an interrupt jumps to the outer
                                // catch.
                                while (state == StateEnum.SENDING) {
                                    syncObj.wait();
                                }
                            }

                            // ERROR stops further items this run; SENT goes on to the next queued
                            // item.
                            if (state == StateEnum.ERROR) {
                                break; // out of while loop
                            }
                        } else {
                            // With nothing queued, look for a registration older than
                            // PUSH_REG_TTL. If there is none, the run ends with the 24-hour delay;
                            // otherwise it is refreshed and the loop makes another pass.
                            pushRegItem = dataAccess.getNextPushReg(4, false, PUSH_REG_TTL);
                            if (pushRegItem == null) {
                                nextSchedule = PUSH_REG_LONG_DELAY_MS;
                                break;
                            } else {
                                // no pending work, but a registration's TTL has expired - refresh it
                                dataAccess.refreshPushReg(pushRegItem);
                            }
                        }
                    }
                }
            } catch (IllegalStateException | InterruptedException e) {
                Log.error("Exception in run()", e);
                // -1 replaces any delay chosen so far, though the cancel check below can still
                // turn it into 0.
                nextSchedule = -1L;
            }

            if (job.isCancelled()) {
                Log.debug("Job is cancelled");
                nextSchedule = 0L;
                TransportManager.getInstance().cancelRequest(TAG);
            } else if (state == StateEnum.ERROR) {
                Log.debug("Job has failed");
                // With a recorded login error, the run keeps its current nextSchedule; without one
                // it returns -1.
                if (dataAccess.getLoginError() == null) {
                    nextSchedule = -1L;
                }
            } else {
                // Only a run that did loop work and finds a logout under way returns 0.
                if (itemProcessed && dataAccess.isLoggingOut()) {
                    Log.debug("Logging out - won't reschedule");
                    nextSchedule = 0L;
                }
            }

            Log.debug("Finished {} - next schedule: {}", TAG, nextSchedule);

            // Extras are written on every path that reaches here, including caught exceptions; an
            // uncaught exception skips this but still releases the wake lock.
            extras.putInt(GCM_ATTEMPT_COUNT, attemptCount);
            extras.putInt(GCM_ATTEMPT_BACKOFF, attemptBackoff);

            saveExtras();

            return nextSchedule;
        } finally {
            WakeLocks.releasePushThreadWakeLock(context);
        }
    }
}
