/*
 * Delivers a FormRouting push to the push listener service while Dana's menu is open, after the
 * server has gained a copy of request 601. It checks that the push dialog counts one new transfer
 * and that its View button opens the transfer's form.
 */
package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.resource.ids.ViewIds;
import com.google.firebase.messaging.RemoteMessage;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import cabserver.HeldWork;

/** Form routing's push: a new transfer for Dana shows the push dialog on her menu; View opens it. */
public class TransferPushTest extends TransferCase {

    @Test
    public void transferPushShowsTheDialogAndViewOpensTheTransfer() throws Exception {
        // Two simulated seconds let the menu's pending dialog show, so it can be dismissed before
        // the push dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)); // the menu's help, tapped away
        // The copy under id 611 gives the server one more transfer for the push to report, which
        // matches the count of 1 checked below.
        HeldWork.copyTransfer(server, REQUEST, 611);
        Bundle push = new Bundle();
        push.putString("pushType", "FormRouting");
        // The service is built by Robolectric and called directly, in place of the messaging
        // library handing it a message.
        Robolectric.setupService(PushListenerService.class).onMessageReceived(new RemoteMessage(push));
        await(() -> main.getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG) != null);
        View dialog = main.getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG).requireView();
        assertTrue(texts(dialog).toString(), texts(dialog).contains("New transfers: 1"));
        dialog.findViewById(ViewIds.transfer_push_button_view).performClick();
        screen = follow(TransferActivity.class);
        // The form's pager fragment must be added before the transfer's text is looked for.
        awaitOn(screen.getWindow().getDecorView(), () -> screen.getSupportFragmentManager().findFragmentByTag(FormPagerFragment.class.getName()) != null);
        awaitShows(screen, "Fall arrest harness");
    }
}
