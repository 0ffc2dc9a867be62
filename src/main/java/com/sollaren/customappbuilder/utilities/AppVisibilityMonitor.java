/*
 * Tracks whether the app is in the foreground, which Activity is resumed and which Fragments are
 * resumed. Screens report their lifecycle events to one shared instance. A pause does not hide the
 * app at once: it schedules a task for two seconds later, and a resume that arrives first cancels
 * it, so switching between activities keeps the app visible. The save-work queries ask each
 * visible screen that implements ISaveWork whether it can save its work.
 */
package com.sollaren.customappbuilder.utilities;

import android.app.Activity;
import androidx.fragment.app.Fragment;

import com.sollaren.customappbuilder.ui.activity.ISaveWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVisibilityMonitor {

    public static final int SAVE_WORK_SUPPORTED = 1;
    public static final int SAVE_WORK_UNSUPPORTED = 2;
    public static final int SAVE_WORK_NOT_APPLICABLE = 3;
    private static final Logger Log = LoggerFactory.getLogger(AppVisibilityMonitor.class);
    /**
     * Delay in milliseconds between an activity pause and marking the app as not visible.
     */
    private static final int TRANSITION_TIMER_INTERVAL = 2000;

    private static AppVisibilityMonitor instance = null;
    private boolean appVisible;
    private Activity visibleActivity;
    /**
     * Task pending from the latest pause; run compares itself against this field by identity to
     * detect that it has been superseded.
     */
    private TimerTask activityTransitionTimerTask;
    private Timer activityTransitionTimer = new Timer();
    /**
     * Fragments in resume order; a fragment resumed twice without a pause appears twice, and each
     * pause removes one occurrence.
     */
    private List<Fragment> visibleFragments;

    private AppVisibilityMonitor() {
        this.activityTransitionTimer = new Timer();
        this.visibleFragments = new ArrayList<Fragment>();
    }

    public static synchronized AppVisibilityMonitor getInstance() {
        if (null == instance) {
            instance = new AppVisibilityMonitor();
        }
        return instance;
    }

    /**
     * True when the visible activity, or any visible fragment implementing ISaveWork, reports
     * canSaveWork; screens without ISaveWork are skipped, so with none of them the result is
     * false.
     */
    public boolean anyVisibleScreenCanSaveWork() {

        boolean activityCanSaveWork = false;
        if (visibleActivity instanceof ISaveWork)
            activityCanSaveWork = ((ISaveWork) visibleActivity).canSaveWork();

        boolean anyFragmentCanSaveWork = false;
        for (Fragment fragment : visibleFragments) {
            if (fragment instanceof ISaveWork) {
                anyFragmentCanSaveWork = ((ISaveWork) fragment).canSaveWork();

                if (anyFragmentCanSaveWork) {
                    break;
                }
            }
        }

        if (activityCanSaveWork || anyFragmentCanSaveWork) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when any visible ISaveWork screen reports that it cannot save; this method and the one
     * above can both be true, or both false when no visible screen implements ISaveWork.
     */
    public boolean anyVisibleScreenCannotSaveWork() {

        boolean activityCannotSaveWork = false;
        if (visibleActivity instanceof ISaveWork)
            activityCannotSaveWork = !((ISaveWork) visibleActivity).canSaveWork();

        boolean anyFragmentCannotSaveWork = false;
        for (Fragment fragment : visibleFragments) {
            if (fragment instanceof ISaveWork) {
                anyFragmentCannotSaveWork = !((ISaveWork) fragment).canSaveWork();

                if (anyFragmentCannotSaveWork) {
                    break;
                }
            }
        }

        if (activityCannotSaveWork || anyFragmentCannotSaveWork) {
            return true;
        } else {
            return false;
        }
    }

    public Activity getVisibleActivity() {
        return visibleActivity;
    }

    /**
     * Returns the first match in resume order, or null when no match is visible.
     */
    public Fragment getVisibleFragment(Class fragmentClass) {
        for (Fragment fragment : visibleFragments) {
            if (fragmentClass.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    public boolean isActivityVisible(Class activityClass) {
        // False while no activity is visible, since isInstance(null) is false.
        return activityClass.isInstance(visibleActivity);
    }

    public boolean isAppVisible() {
        return appVisible;
    }

    public boolean isFragmentVisible(Class fragmentClass) {
        for (Fragment fragment : visibleFragments) {
            if (fragmentClass.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void onActivityPause() {
        activityTransitionTimerTask = new TimerTask() {
            public void run() {
                synchronized (AppVisibilityMonitor.this) {
                    // A resume cancels or replaces the task, but cancel does not stop a run
                    // already in progress, so this check keeps a stale task from hiding the app.
                    if (activityTransitionTimerTask != this) {
                        return;
                    }
                    appVisible = false;
                    visibleActivity = null;
                }

                Log.debug("App not visible any more");
            }
        };

        activityTransitionTimer.schedule(activityTransitionTimerTask, TRANSITION_TIMER_INTERVAL);
    }

    public synchronized void onActivityResume(Activity activity) {
        if (null != activityTransitionTimerTask) {
            activityTransitionTimerTask.cancel();
            activityTransitionTimerTask = null;
        }

        appVisible = true;
        visibleActivity = activity;
    }

    public void onFragmentPause(Fragment fragment) {
        visibleFragments.remove(fragment);
    }

    public void onFragmentResume(Fragment fragment) {
        visibleFragments.add(fragment);
    }
}
