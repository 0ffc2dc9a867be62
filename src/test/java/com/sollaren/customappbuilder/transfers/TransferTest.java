package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.resource.ids.ViewIds;
import com.att.workforcemanager.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.messaging.ModuleScreenCase;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment;

import org.junit.Before;
import org.junit.Test;


import cabserver.HeldWork;

/** Form routing: Sam's Purchase Approval request reaches Dana, who declines it back to Sam. */
public class TransferTest extends ModuleScreenCase {
    private static final long REQUEST = 601;

    private TransferActivity screen;

    @Before
    public void signInAsDana() throws Exception {
        signInAsDanaToTheMenu();
    }

    @Test
    public void decliningWithANoteHandsItBackToSam() throws Exception {
        openTheRequest();
        View dialog = transferDialog(R.id.menu_transfer_form_decline);
        assertTrue(texts(dialog).toString(), texts(dialog).containsAll(java.util.List.of("Decline", "Declined back to", "Sam Ortiz")));
        ((EditText) dialog.findViewById(ViewIds.transferDeclineOrCancelNotes)).setText("Over budget");
        dialog.findViewById(ViewIds.transferDeclineOrCancelConfirm).performClick();
        runJobUntil(TransportJob.TAG, () -> HeldWork.transfer(server, REQUEST).get("Holder").getAsInt() == 102);
        assertTrue(submission(0).get("Declined").getAsBoolean());
        assertEquals("Over budget", submission(0).get("DeclineNotes").getAsString());
        assertEquals("Dana Reyes", submission(0).getAsJsonObject("DeclinedByUser").get("Name").getAsString());
    }

    /** Opens Purchase Approval from the menu and Sam's request from its list. */
    private void openTheRequest() throws Exception {
        screen = openModule(TransferActivity.class, "Purchase Approval");
        tap(screen.getWindow().getDecorView(), "Transferred from Sam Ortiz");
        awaitShows(screen, "Approval");
    }

    /** Picks the form's menu item (cancel or decline) and returns the notes dialog it opens. */
    private View transferDialog(int menuItem) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(menuItem));
        return dialogView(TransferDeclineOrCancelDialogFragment.class);
    }

    private View dialogView(Class<? extends Fragment> type) throws Exception {
        awaitOn(screen.getWindow().getDecorView(), () -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentByTag(type.getName());
            return f != null && f.getView() != null;
        });
        return screen.getSupportFragmentManager().findFragmentByTag(type.getName()).requireView();
    }

    /** The server's submission at this place (-1: the last). */
    private JsonObject submission(int index) {
        com.google.gson.JsonArray subs = HeldWork.transfer(server, REQUEST).getAsJsonArray("Submissions");
        return subs.get(index < 0 ? subs.size() + index : index).getAsJsonObject();
    }
}
