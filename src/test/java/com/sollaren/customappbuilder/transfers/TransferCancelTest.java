/*
 * Cancels Sam's request from the form's menu with a note, then waits until the server's record of
 * request 601 is no longer active. Before that, the notes dialog must show the Cancel title, the
 * Cancelled by label and Me.
 */
package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import app.resource.ids.ViewIds;
import com.att.workforcemanager.R;

import org.junit.Test;

import cabserver.HeldWork;

/** Form routing: Dana cancels Sam's request with a note, which ends it on the server. */
public class TransferCancelTest extends TransferCase {

    @Test
    public void cancellingWithANoteEndsIt() throws Exception {
        openTheRequest();
        View dialog = transferDialog(R.id.menu_transfer_form_cancel);
        assertTrue(texts(dialog).containsAll(java.util.List.of("Cancel", "Cancelled by", "Me")));
        ((EditText) dialog.findViewById(ViewIds.transferDeclineOrCancelNotes)).setText("Bought locally");
        // deliver runs the transport job and then waits for the server's change.
        dialog.findViewById(ViewIds.transferDeclineOrCancelConfirm).performClick();
        deliver(() -> !HeldWork.transfer(server, REQUEST).get("Active").getAsBoolean());
    }
}
