/*
 * Runs transport work on a single background thread that sleeps on a shared monitor and is woken
 * by a self-addressed alarm broadcast. initJobThread() must run first: it stores the application
 * context, builds the pending intent, starts the thread and registers the receiver. runJobThread()
 * counts requests under the monitor and fires the intent at once on the first one. The receiver
 * takes a wake lock and notifies the thread, which runs TransportJobWork, releases the lock and
 * then either reschedules through AlarmManager or clears the count. cancelJobThread() stops the
 * alarm, unregisters the receiver and ends the loop.
 */
package com.sollaren.customappbuilder.transport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportJobThread {
    public static final String TAG = "transport_job";
    public static final String JOB_SCHEME_TAG = "thread";
    public static final Logger Log = LoggerFactory.getLogger(TransportJobThread.class);
    private static String ALARM_ACTION_NAME = "com.sollaren.customappbuilder.transport.TransportJob.ALARM_ACTION_NAME";
    /**
     * Monitor that guards count increments and the thread's wait; every wakeup, whether from the
     * alarm receiver or from cancelJobThread(), is a notify on it.
     */
    private final Object threadSyncObj = new Object();
    private PendingIntent alaramPendingIntent;
    private BroadcastReceiver alarmReceiver;
    /**
     * Requests since the count was last cleared. A value of 1 means the caller must start a run
     * itself, and higher values ride on a run or alarm already in progress.
     */
    private int requestPendingCount;
    /**
     * Consecutive back-off reschedules; each one adds 30 s to the delay.
     */
    private int rescheduleCounter;
    private boolean threadInitialized;
    private boolean abortThread;
    private Thread jobThread;
    private Context context;

    private static TransportJobThread instance;
    /**
     * Lazily creates the one shared instance; synchronized so two first callers get the same
     * object.
     */
    public static synchronized TransportJobThread getInstance() {
        if (instance == null) {
            instance = new TransportJobThread();
        }

        return instance;
    }

    /**
     * cancel thread
     */
    public void cancelJobThread() {
        Log.debug("{} cancel job thread", TAG);
        // Cancelling twice or before init does nothing, which also avoids unregistering a receiver
        // that was never registered.
        if (!threadInitialized) {
            Log.debug("{} job thread was already cancelled", TAG);
            return;
        }

        cancelAlaram();
        context.unregisterReceiver(alarmReceiver);
        alarmReceiver = null;
        // Setting abortThread and notifying under the monitor wakes the waiting thread so it
        // leaves its loop instead of waiting forever.
        synchronized (threadSyncObj) {
            abortThread = true;
            threadSyncObj.notify();
        }

        jobThread = null;
        alaramPendingIntent = null;
        requestPendingCount = 0;
        threadInitialized = false;
    }

    private void cancelAlaram() {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alaramPendingIntent);
    }

    private void createAlarm(long delay) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wakes the device once delay ms of elapsed realtime have passed, letting the system
        // deliver the broadcast within a 1000 ms window.
        alarmManager.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, 1000, alaramPendingIntent);
    }

    private void createAlarmReceiver() {
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Broadcasts that Utilities.validateIntentAction does not accept for the alarm
                // action are ignored.
                if (!Utilities.validateIntentAction(intent, ALARM_ACTION_NAME, null)) {
                    return;
                }

                // The wake lock keeps the device awake until the thread has run the work and
                // releases it.
                WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());
                synchronized (threadSyncObj) {
                    threadSyncObj.notify();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ALARM_ACTION_NAME);
        // On API 33 and above the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(alarmReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(alarmReceiver, intentFilter);
        }
    }

    private void createThread() {
        abortThread = false;
        jobThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long runAgainMillis = 0;
                while (!abortThread) {
                    final int requestPendingCountLocal;
                    boolean runJobThreadAgain;

                    // Snapshot of the count taken before the work runs; it is compared later to
                    // detect requests that arrived during the run.
                    requestPendingCountLocal = requestPendingCount;
                    runJobThreadAgain = false;
                    Log.debug("{} running job thread - request pending count: {}", TAG, requestPendingCountLocal);

                    if (requestPendingCount > 0) {
                        // run work
                        final TransportJobWork work = new TransportJobWork(TransportJobThread.JOB_SCHEME_TAG, DataAccess.getInstance(),
                                TransportManager.getInstance().getCabApiClient());

                        // The returned value decides the next step: 0 means done, -1 means retry
                        // with back-off, and any other value is used as the delay in ms.
                        runAgainMillis = work.run(context, null);

                        if (runAgainMillis != 0) {
                            if (runAgainMillis == -1) {
                                // -1: back off, waiting 30 seconds longer with each consecutive reschedule
                                rescheduleCounter++;
                                // Example: three -1 results in a row give delays of 30000, 60000
                                // and 90000 ms.
                                runAgainMillis = rescheduleCounter * 30000L;
                            } else {
                                // reset reschedule counter to 0 and use the delay returned by the work
                                rescheduleCounter = 0;
                            }

                            createAlarm(runAgainMillis);
                            Log.debug("{} job thread rescheduled for {} ms - count {}", TAG, runAgainMillis, rescheduleCounter);
                        } else {
                            // reset reschedule counter
                            rescheduleCounter = 0;
                        }

                        WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
                    } else {
                        Log.debug("{} request pending count is 0 - no work to do", TAG);
                    }


                    // wait ...
                    synchronized (threadSyncObj) {

                        // This applies only when no reschedule was set. Requests that arrived
                        // during the run trigger another pass through a 100 ms alarm. Otherwise
                        // the count drops to 0, so the next runJobThread() sees 1 and sends the
                        // intent. After a reschedule the count stays above 0 and the alarm drives
                        // the next run.
                        if (runAgainMillis == 0) {
                            // check, if another request are pending
                            if (requestPendingCountLocal != requestPendingCount) {
                                runJobThreadAgain = true;
                                createAlarm(100);
                            } else {
                                requestPendingCount = 0;
                            }
                        }

                        try {
                            // Checked again under the monitor, so a cancel that arrived after the
                            // loop test does not leave the thread waiting.
                            if (!abortThread) {
                                threadSyncObj.wait();
                            }
                        } catch (InterruptedException e) {
                            Log.error("run(): ", e);
                        }
                    }

                    if (runJobThreadAgain) {
                        Log.debug("{} pending request detected - will run job thread again", TAG);
                    }

                }

                Log.debug("{} end job thread", TAG);
            }
        });

        jobThread.start();
    }

    /**
     * Initializes the job thread and its alarm receiver
     *
     * @param context context whose application context is used
     */
    public void initJobThread(Context context) {
        Log.debug("{} initializing job thread", TAG);

        // Keeps the application context so the singleton holds no activity.
        this.context = context.getApplicationContext();

        Intent alarmIntent = new Intent(ALARM_ACTION_NAME);
        alarmIntent.setPackage(this.context.getPackageName());
        alaramPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        // The thread starts before the receiver is registered; with no pending requests, its first
        // pass goes straight to waiting.
        createThread();
        createAlarmReceiver();

        requestPendingCount = 0;
        threadInitialized = true;
    }

    /**
     * Entry point to start the job thread
     */
    public void runJobThread() {
        Log.debug("{} run job thread", TAG);
        int requestPendingCount;

        if (threadInitialized) {
            synchronized (threadSyncObj) {
                requestPendingCount = ++this.requestPendingCount;
            }

            // Only the first request sends the intent directly; later ones are picked up by the
            // 100 ms recheck or by an alarm that is already scheduled.
            if (requestPendingCount == 1) {
                try {
                    alaramPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.error("{} error running job thread: ", TAG, e);
                }
            }

            if (requestPendingCount > 1) {
                Log.debug("{} job thread busy - request pending count: {}", TAG, requestPendingCount);
            }
        } else {
            Log.debug("{} job thread not initialized yet", TAG);
        }


    }
}
