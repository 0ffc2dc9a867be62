package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.att.workforcemanager.R;
import com.evernote.android.job.JobManager;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.transport.TransportJob;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/**
 * The transport queue: what the app sends waits while the device is offline and goes out once it is back online; a
 * status check that never completes is given up after three hours. The transport job reads the wall clock: the host's
 * real one, unless Robolectric instruments the class; instrumented, it reads the device's clock, which the test moves.
 */
@Config(instrumentedPackages = "com.sollaren.customappbuilder.transport.TransportJobWork")
public class TransportQueueTest extends BackgroundCase {

    @Test
    public void offlineItemStaysQueuedAndIsSentWhenBackOnline() throws Exception {
        signInAsDanaToTheMenu();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        int queued = DataAccess.getInstance().getTransportItemCount();
        shadowOf(network).setActiveNetworkInfo(null);
        clockIn();
        assertEquals(queued + 1, DataAccess.getInstance().getTransportItemCount());

        runJobToEnd(TransportJob.TAG);
        assertEquals("the clock-in stays queued", queued + 1, DataAccess.getInstance().getTransportItemCount());
        assertFalse(shiftOpen(DANA));
        assertFalse("the job is rescheduled", JobManager.instance().getAllJobRequestsForTag(TransportJob.TAG).isEmpty());

        shadowOf(network).setActiveNetworkInfo(online);
        runJobToEnd(TransportJob.TAG);
        assertTrue("the server holds the clock-in", shiftOpen(DANA));
        await(() -> DataAccess.getInstance().getTransportItemCount() == queued);
    }

    @Test
    public void statusCheckThatNeverCompletesEndsFailedWithItsNotification() throws Exception {
        chooseServer(1); // the test-mode server: the app takes each status check as still in progress
        signInAsDanaToTheMenu();
        clockIn();
        runJobToEnd(TransportJob.TAG);
        assertTrue("the server holds the clock-in", shiftOpen(DANA));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        int runs = 0;
        // each run checks once, at least 10 s after the last check; the check is given up after 3 h of 11 s checks
        while (notifications.getNotification(1005) == null && DataAccess.getInstance().getTransportItemCount() > 0 && runs < 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            runJobToEnd(TransportJob.TAG);
            runs++;
        }
        Notification failed = notifications.getNotification(1005);
        assertNotNull("the failure is notified", failed);
        assertTrue("given up after three hours, not at run " + runs, runs > 980);
        assertEquals(app.getString(R.string.timekeeping_failure_notification2), String.valueOf(failed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(0, DataAccess.getInstance().getTransportItemCount());
    }
}
