/*
 * Runs transport work on one long-lived background thread that sleeps on a shared monitor and is
 * woken by a broadcast. That broadcast is either sent at once by runJobThread or fired later by an
 * exact elapsed-realtime alarm. initJobThread must run first: it builds the broadcast
 * PendingIntent, starts the thread and registers the receiver; cancelJobThread undoes this and
 * lets the thread leave its loop. requestPendingCount is shared by callers and the thread: each
 * request raises it, and the thread clears it only after a pass that ends with nothing to
 * reschedule and no new request. The receiver takes a wake lock that the thread releases after
 * running a pass.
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
import com.sollaren.customappbuilder.jobs.BaseJob;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.customappbuilder.utilities.WakeLocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportJob extends BaseJob {

  public static final String TAG = "transport_job";
  public static final Logger Log = LoggerFactory.getLogger(TransportJob.class);

  private static final String JOB_SCHEME_TAG = "thread";
  private static TransportJob instance;
  private Context context;
  /**
   * Requests made since the thread last cleared it; 0 means idle, and only the step from 0 to 1
   * sends the wake-up broadcast.
   */
  private int requestPendingCount;
  private final Object threadSyncObj = new Object();
  /**
   * Set under threadSyncObj by cancelJobThread and checked both by the loop and just before wait,
   * so a cancel during a pass is not missed.
   */
  private boolean abortThread;
  /**
   * Failed passes in a row; drives the linear retry delay and goes back to 0 on any other result.
   */
  private int rescheduleCounter;
  private boolean threadInitialized;
  private Thread jobThread;
  private PendingIntent alaramPendingIntent;
  private BroadcastReceiver alarmReceiver;
  private static String ALARM_ACTION_NAME = "com.sollaren.customappbuilder.transport.TransportJob.ALARM_ACTION_NAME";

  private void cancelAlaram() {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(alaramPendingIntent);
  }

  /**
   * The delay is counted on elapsedRealtime, so wall-clock changes do not move it, and the WAKEUP
   * type fires it while the device sleeps.
   */
  private void createAlarm(long delayTimeMs) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    long fireAtTime = SystemClock.elapsedRealtime() + delayTimeMs;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, fireAtTime, alaramPendingIntent);
    } else {
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, fireAtTime, alaramPendingIntent);
    }
  }

  private void createAlarmReceiver() {
    alarmReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        if (!Utilities.validateIntentAction(intent, ALARM_ACTION_NAME, null)) {
          return;
        }

        // Held until the job thread releases it after its pass, so the device does not sleep
        // between this broadcast and the work.
        WakeLocks.acquireTransportThreadWakeLock(context.getApplicationContext());

        synchronized (threadSyncObj) {
          threadSyncObj.notify();
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter(ALARM_ACTION_NAME);
    // Only this app's own alarm sends it; from Android 14 on, the registration must say so.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
        boolean rerunWork = false;
        long nextScheduledMs = 0;

        while (!abortThread) {
          // Snapshot taken before the work so requests that arrive during the pass can be noticed
          // afterwards.
          int localCopyOfCount = requestPendingCount;

          Log.debug("{} running job thread - request pending count: {}", TAG, localCopyOfCount);

          if (requestPendingCount > 0) {
            nextScheduledMs = new TransportJobWork("thread", DataAccess.getInstance(), TransportManager.getInstance().getCabApiClient()).run(context, null);
            if (nextScheduledMs != 0) {
              // -1 means the pass failed, and the delay grows by 30 s per failure in a row: 30000
              // ms, then 60000, then 90000. A positive value is the work's own requested delay and
              // ends the streak.
              if (nextScheduledMs == -1) {
                ++rescheduleCounter;
                nextScheduledMs = rescheduleCounter * 30000L;
              } else {
                rescheduleCounter = 0;
              }

              createAlarm(nextScheduledMs);

              Log.debug("{} job thread rescheduled for {} ms - count {}", TAG, nextScheduledMs, rescheduleCounter);
            } else {
              rescheduleCounter = 0;
            }

            WakeLocks.releaseTransportThreadWakeLock(context.getApplicationContext());
          } else {
            Log.debug("{} request pending count is 0 - no work to do", TAG);
          }

          synchronized (threadSyncObj) {
            rerunWork = false;
            // Only a finished pass (0) may clear the count. If the count grew during the pass, a
            // 100 ms alarm brings a rerun; otherwise it goes to 0 so the next runJobThread wakes
            // the thread. After a reschedule the count stays above 0, so the alarm's pass runs the
            // work.
            if (nextScheduledMs == 0) {
              if (localCopyOfCount != requestPendingCount) {
                createAlarm(100);
                rerunWork = true;
              } else {
                requestPendingCount = 0;
              }
            }

            try {
              // wait() releases the lock. The thread stays here until the alarm receiver or
              // cancelJobThread notifies, unless cancelJobThread already ran during the work.
              if (!abortThread) {
                threadSyncObj.wait();
              }
            } catch (InterruptedException e) {
              Log.error("run(): ", e);
            }
          }

          // Outside of thread sync object
          if (rerunWork) {
            Log.debug("{} pending request detected - will run job thread again", TAG);
          }
        }

        Log.debug("{} end job thread", TAG);
      }
    });

    // Start the thread
    jobThread.start();
  }

  public static synchronized TransportJob getInstance() {
    if (instance == null) {
      instance = new TransportJob();
    }

    return instance;
  }

  public static long getStartupDelay() {
    return 10000;
  }

  public static void scheduleJob(long startupDelayMs) {
    jobRunner.scheduleJob(TAG, startupDelayMs, 10000, 30000);
  }

  public static void startJob() {
    jobRunner.startJob(TAG, 30000, false);
  }

  /**
   * Returns at once when not initialized. Alarm and receiver are removed first so no new wake-ups
   * arrive; then the thread is flagged and notified so it ends its loop.
   */
  public void cancelJobThread() {
    Log.debug("{} cancel job thread", TAG);

    if (!threadInitialized) {
      Log.debug("{} job thread was already cancelled", TAG);
      return;
    }

    // Do everything in the current thread
    cancelAlaram();

    context.unregisterReceiver(alarmReceiver);
    alarmReceiver = null;

    synchronized (threadSyncObj) {
      abortThread = true;
      threadSyncObj.notify();
    }

    jobThread = null;
    alaramPendingIntent = null;
    requestPendingCount = 0;
    threadInitialized = false;
  }

  /**
   * runJobThread ignores requests until threadInitialized is set at the end here. The application
   * context is kept so the singleton holds no Activity.
   */
  public void initJobThread(Context context) {
    Log.debug("{} initializing job thread", TAG);

    this.context = context.getApplicationContext();

    // The same PendingIntent serves the alarm and direct sends, so cancelAlaram removes whatever
    // createAlarm set.
    alaramPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALARM_ACTION_NAME), PendingIntent.FLAG_IMMUTABLE);

    createThread();
    createAlarmReceiver();

    requestPendingCount = 0;

    threadInitialized = true;
  }

  /**
   * Wakes the thread only when it was idle; while the count is already above 0, the running or
   * scheduled pass picks the request up.
   */
  public void runJobThread() {
    Log.debug("{} run job thread", TAG);

    if (threadInitialized) {
      int countCopy;

      synchronized (threadSyncObj) {
        countCopy = ++requestPendingCount;
      }

      if (countCopy == 1) {
        // Only the first pending request wakes the job thread
        try {
          // Broadcasts now instead of through AlarmManager; the receiver then takes the wake lock
          // and notifies the thread.
          alaramPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
          Log.error("{} error running job thread: ", TAG, e);
        }
      }

      if (countCopy > 1) {
        Log.debug("{} job thread busy - request pending count: {}", TAG, countCopy);
      }
    } else {
      Log.debug("{} job thread not initialized yet", TAG);
    }
  }
}
