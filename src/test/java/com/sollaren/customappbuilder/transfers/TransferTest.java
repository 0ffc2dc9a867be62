/*
 * Drives the transfer screens through a decline and then a resubmission of one held request. It
 * checks the dialog texts, a toast, and the JSON the server records for the transfer. Each server
 * change is awaited with deliver and a condition on the transfer's Holder before its submissions
 * are read.
 */
package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import app.resource.ids.ViewIds;
import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import cabserver.HeldWork;

/** Form routing: Dana declines Sam's Purchase Approval request with a note; it goes back to Sam, who resubmits it to Dana. */
public class TransferTest extends TransferCase {

    @Test
    public void declinedRequestGoesBackToSamWhoResubmitsItToDana() throws Exception {
        openTheRequest();
        View dialog = transferDialog(R.id.menu_transfer_form_decline);
        // The message lists every text in the dialog when any of the three expected captions is
        // missing.
        assertTrue(texts(dialog).toString(), texts(dialog).containsAll(java.util.List.of("Decline", "Declined back to", "Sam Ortiz")));
        ((EditText) dialog.findViewById(ViewIds.transferDeclineOrCancelNotes)).setText("Over budget");
        dialog.findViewById(ViewIds.transferDeclineOrCancelConfirm).performClick();
        // Waits until the transfer's Holder becomes 102, the holder after the decline, before
        // reading the recorded submission.
        deliver(() -> HeldWork.transfer(server, REQUEST).get("Holder").getAsInt() == 102);
        assertTrue(submission(0).get("Declined").getAsBoolean());
        assertEquals("Over budget", submission(0).get("DeclineNotes").getAsString());
        assertEquals("Dana Reyes", submission(0).getAsJsonObject("DeclinedByUser").get("Name").getAsString());

        screen.onBackPressed();
        signInAsSam();
        screen = openModule(TransferActivity.class, "Purchase Approval");
        tap(screen.getWindow().getDecorView(), "Declined by Dana Reyes");
        editText(field("Amount")).setText("9900"); // $99.00, typed in cents
        screen.findViewById(R.id.form_footer_button_send).performClick();
        View users = dialogView(TransferUsersDialogFragment.class);
        users.findViewById(ViewIds.transferUsersConfirm).performClick();
        // Confirming with no user picked only raises this toast, so the same dialog view is then
        // used to pick Dana Reyes.
        assertEquals("Select a user to transfer to.", ShadowToast.getTextOfLatestToast());
        tap(users, "Dana Reyes");
        users.findViewById(ViewIds.transferUsersConfirm).performClick();
        deliver(() -> HeldWork.transfer(server, REQUEST).get("Holder").getAsInt() == 101);
        // A single entry remains, so submission(0) below reads the resubmission rather than the
        // earlier decline.
        assertEquals(1, HeldWork.transfer(server, REQUEST).getAsJsonArray("Submissions").size());
        assertEquals("Sam Ortiz", submission(0).getAsJsonObject("SubmittedByUser").get("Name").getAsString());
        // The field at page index 1, field index 2 holds 99, which is the 9900 typed above divided
        // by 100.
        assertTrue(String.valueOf(submission(0)), submission(0).toString().contains("\"Path\":\"P:1;F:2\",\"Value\":99"));
    }
}
