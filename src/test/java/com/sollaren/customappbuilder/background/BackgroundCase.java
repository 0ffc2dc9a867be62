package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.att.workforcemanager.R;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.jobs.JobMgr;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.utilities.AppVisibilityMonitor;
import com.sollaren.customappbuilder.utilities.DeviceDozeMonitor;
import com.sollaren.customappbuilder.utilities.NetworkMonitor;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cabserver.HeldWork;

/** The background jobs' common steps: what the server stand-in holds for a user, a tap on a menu module. */
public abstract class BackgroundCase extends SignInCase {
    static final int DANA = 101;

    /**
     * Each test starts the app in a fresh process, as a device does after a restart: Robolectric keeps one JVM for all
     * tests, so what the previous test's app held in memory is cleared before this test's app starts, and again after.
     */
    @Rule
    public final TestRule freshProcess = (base, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            endAppProcess();
            try {
                base.evaluate();
            } finally {
                endTransportThread();
                endAppProcess();
            }
        }
    };

    /**
     * The app's transport thread ends with the process, not in the middle of a run: once its run is over and it waits
     * for work (only the main looper's alarm receiver could wake it then), it is cancelled and ends.
     */
    static void endTransportThread() throws ReflectiveOperationException, InterruptedException {
        Field field = TransportJob.class.getDeclaredField("jobThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(TransportJob.getInstance());
        if (thread != null) {
            DeviceHost.idleUntil(() -> waitsForWork(thread), 30_000);
        }
        TransportJob.getInstance().cancelJobThread();
        if (thread != null) {
            thread.join(10_000);
        }
    }

    private static boolean waitsForWork(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith("com.sollaren.")) {
                return thread.getState() == Thread.State.WAITING && frame.getClassName().startsWith(TransportJob.class.getName() + "$");
            }
        }
        return !thread.isAlive();
    }

    /** What the end of the app's process clears: the app's and its libraries' objects held in memory. */
    static void endAppProcess() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {DataAccess.class, JobMgr.class, TransportJob.class, TransportManager.class,
                NetworkMonitor.class, AppVisibilityMonitor.class, DeviceDozeMonitor.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        for (Class<?> sdk : new Class<?>[] {AppCenter.class, Analytics.class, Crashes.class}) {
            Method unset = sdk.getDeclaredMethod("unsetInstance");
            unset.setAccessible(true);
            unset.invoke(null);
        }
    }

    /** A part of the server stand-in's state, by field names from the server down (the test's view of the server). */
    protected Object serverState(Object... path) {
        try {
            Object o = server;
            for (Object step : path) {
                if (step instanceof String) {
                    Field f = o.getClass().getDeclaredField((String) step);
                    f.setAccessible(true);
                    o = f.get(o);
                } else {
                    o = ((Map<?, ?>) o).get(step);
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's record kept by the server stand-in (GPS track, events). */
    protected JsonArray serverRecord(int userId, String name) {
        synchronized (server) {
            return ((JsonArray) serverState("users", userId, name)).deepCopy();
        }
    }

    /** Whether the server stand-in holds an open shift (a clock-in) for the user. */
    protected boolean shiftOpen(int userId) {
        return HeldWork.openShifts(server).contains(userId);
    }

    /** The server stand-in holds a message sent that many minutes ago (as if sent from another device). */
    protected void serverHoldsMessage(int from, int to, long id, long minutesAgo) throws ReflectiveOperationException {
        JsonObject m = new JsonObject();
        m.addProperty("MessageId", id);
        m.addProperty("Subject", "Crew update " + id);
        m.addProperty("Body", "Sent from the field.");
        m.addProperty("SentTime", Instant.now().minusSeconds(minutesAgo * 60).toString());
        JsonObject recipients = new JsonObject();
        JsonArray users = new JsonArray();
        users.add(to);
        recipients.add("Users", users);
        recipients.add("Groups", new JsonArray());
        m.add("Recipients", recipients);
        Object work = serverState("work");
        Object sender = serverState("users", from);
        Method store = work.getClass().getDeclaredMethod("store", sender.getClass(), JsonObject.class, long.class);
        store.setAccessible(true);
        synchronized (server) {
            store.invoke(work, sender, m, System.currentTimeMillis() - minutesAgo * 60_000L);
        }
    }

    /** Dana taps Time Clock on the menu and then Clock In. */
    protected void clockIn() throws InterruptedException {
        tapModule("Time Clock");
        TimekeepingActivity clock = Robolectric.buildActivity(TimekeepingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View clockIn = clock.findViewById(R.id.timekeeping_button_clock);
        await(() -> clockIn.isShown());
        clockIn.performClick();
    }

    /** Runs the app's job of this tag as the device's scheduler does and waits until the run has ended. */
    protected void runJobToEnd(String tag) throws InterruptedException {
        List<Thread> runs = new ArrayList<>();
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            JobProxy.Common common = new JobProxy.Common(app, new JobCat("device"), request.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            if (pending != null) {
                Thread run = new Thread(() -> common.executeJobRequest(pending, null));
                run.start();
                runs.add(run);
            }
        }
        assertFalse("a " + tag + " is scheduled", runs.isEmpty());
        await(() -> runs.stream().noneMatch(Thread::isAlive));
    }

}
