/*
 * Saves two drafts from new forms, checks that the module screen lists both, then opens the first
 * and changes it. It deletes a draft through the row icon and the confirm dialog, and checks that
 * the changed draft is the one left. saveDraft, drafts and openDraft wrap the footer button, the
 * drafts list and row taps from FormCase.
 */
package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment;

import org.junit.Test;

/** Drafts: two saved, both listed, one opened and changed, one deleted after the confirmation. */
public class DraftsTest extends FormCase {

    @Test
    public void saveOpenChangeAndDeleteDrafts() throws Exception {
        openNewForm();
        enter("Site name", "Pier 9");
        saveDraft();
        // The form has closed and the module screen shows its drafts. Back returns that same
        // screen to its options, because closed() is not called.
        top().onBackPressed();
        tap("New form");
        open(FormActivity.class);
        enter("Site name", "Dock 4");
        saveDraft();
        // The wait is for two drawn rows; getCount alone could be ready before the rows are laid
        // out.
        until(() -> drafts() != null && drafts().getChildCount() == 2);
        assertEquals("the drafts list shows both", 2, drafts().getCount());

        // Row 0 holds the first draft saved, "Pier 9".
        openDraft(0);
        assertEquals("Pier 9", ((TextView) field("Site name")).getText().toString());
        enter("Site name", "Pier 9 North");
        saveDraft();
        tap("Drafts");
        until(() -> drafts() != null && drafts().getChildCount() == 2);
        // Tapping the row's icon, not the row itself, asks to delete that draft.
        drafts().getChildAt(0).findViewById(R.id.list_row_draft_icon).performClick();
        Dialog confirm = dialog(ConfirmDialogFragment.class);
        assertEquals("Delete this draft?", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.buttonPositive).performClick();
        // The one left is the changed draft, so the row deleted was the unchanged one.
        until(() -> drafts().getCount() == 1);
        openDraft(0);
        assertEquals("the changed draft stays", "Pier 9 North", ((TextView) field("Site name")).getText().toString());
    }

    /** Save draft: the form closes and the module's screen shows its drafts. */
    private void saveDraft() throws InterruptedException {
        // The draft button finishes the form, and closed() brings the module screen back in front.
        tap(R.id.form_footer_button_draft);
        until(() -> top().isFinishing());
        closed();
    }

    private ListView drafts() {
        return top().findViewById(R.id.form_drafts_listview);
    }

    private void openDraft(int row) throws InterruptedException {
        // Opening a row starts the form screen, and open takes it over as the top screen.
        tapRow(R.id.form_drafts_listview, row);
        open(FormActivity.class);
    }
}
