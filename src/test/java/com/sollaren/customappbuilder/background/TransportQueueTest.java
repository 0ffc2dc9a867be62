package com.sollaren.customappbuilder.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evernote.android.job.JobManager;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.transport.TransportJob;

import org.junit.Test;

/** The transport queue: what the app sends waits while the device is offline and goes out once it is back online. */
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
}
