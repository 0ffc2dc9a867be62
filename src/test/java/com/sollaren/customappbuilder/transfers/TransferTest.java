package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.resource.ids.ViewIds;
import com.att.workforcemanager.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.jobs.LogoutJob;
import com.sollaren.customappbuilder.messaging.ModuleScreenCase;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment;
import com.sollaren.customappbuilder.ui.view.FieldView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cabserver.HeldWork;

/** Form routing: Sam's Purchase Approval request reaches Dana, who approves, cancels or declines it; Sam resubmits. */
public class TransferTest extends ModuleScreenCase {
    private static final long REQUEST = 601;

    private TransferActivity screen;

    @Before
    public void signInAsDana() throws Exception {
        signInAsDanaToTheMenu();
    }

    @Test
    public void approvingTheRequestCompletesIt() throws Exception {
        openTheRequest();
        tap(field("Approved"), "Approved");
        screen.findViewById(R.id.form_footer_button_send).performClick();
        runJob(TransportJob.TAG);
        awaitOn(screen.getWindow().getDecorView(), () -> !HeldWork.transfer(server, REQUEST).get("Active").getAsBoolean());
        assertTrue(String.valueOf(submission(-1)), submission(-1).toString().contains("{\"Path\":\"[P:2;F:1]\",\"Value\":\"1\"}"));
    }

    @Test
    public void cancellingWithANoteEndsIt() throws Exception {
        openTheRequest();
        View dialog = transferDialog(R.id.menu_transfer_form_cancel);
        assertTrue(texts(dialog).containsAll(java.util.List.of("Cancel", "Cancelled by", "Me")));
        ((EditText) dialog.findViewById(ViewIds.transferDeclineOrCancelNotes)).setText("Bought locally");
        dialog.findViewById(ViewIds.transferDeclineOrCancelConfirm).performClick();
        runJob(TransportJob.TAG);
        awaitOn(screen.getWindow().getDecorView(), () -> !HeldWork.transfer(server, REQUEST).get("Active").getAsBoolean());
    }

    @Test
    public void declinedRequestGoesBackToSamWhoResubmitsItToDana() throws Exception {
        openTheRequest();
        View dialog = transferDialog(R.id.menu_transfer_form_decline);
        assertTrue(texts(dialog).toString(), texts(dialog).containsAll(java.util.List.of("Decline", "Declined back to", "Sam Ortiz")));
        ((EditText) dialog.findViewById(ViewIds.transferDeclineOrCancelNotes)).setText("Over budget");
        dialog.findViewById(ViewIds.transferDeclineOrCancelConfirm).performClick();
        runJob(TransportJob.TAG);
        awaitOn(screen.getWindow().getDecorView(), () -> HeldWork.transfer(server, REQUEST).get("Holder").getAsInt() == 102);
        assertTrue(submission(0).get("Declined").getAsBoolean());
        assertEquals("Over budget", submission(0).get("DeclineNotes").getAsString());
        assertEquals("Dana Reyes", submission(0).getAsJsonObject("DeclinedByUser").get("Name").getAsString());

        screen.onBackPressed();
        signInAsSam();
        screen = openModule(TransferActivity.class, "Purchase Approval");
        tap(screen.getWindow().getDecorView(), "Declined by Dana Reyes");
        editText(field("Amount")).setText("99");
        screen.findViewById(R.id.form_footer_button_send).performClick();
        View users = dialogView(TransferUsersDialogFragment.class);
        users.findViewById(ViewIds.transferUsersConfirm).performClick();
        assertEquals("Select a user to transfer to.", ShadowToast.getTextOfLatestToast());
        tap(users, "Dana Reyes");
        users.findViewById(ViewIds.transferUsersConfirm).performClick();
        runJob(TransportJob.TAG);
        awaitOn(screen.getWindow().getDecorView(), () -> HeldWork.transfer(server, REQUEST).get("Holder").getAsInt() == 101);
        assertEquals(1, HeldWork.transfer(server, REQUEST).getAsJsonArray("Submissions").size());
        assertEquals("Sam Ortiz", submission(0).getAsJsonObject("SubmittedByUser").get("Name").getAsString());
        assertTrue(String.valueOf(submission(0)), submission(0).toString().contains("\"Path\":\"[P:1;F:2]\",\"Value\":99"));
    }

    @Test
    public void transferPushShowsTheDialogAndViewOpensTheTransfer() throws Exception {
        HeldWork.copyTransfer(server, REQUEST, 611);
        Bundle push = new Bundle();
        push.putString("pushType", "FormRouting");
        Robolectric.setupService(PushListenerService.class).onMessageReceived(new RemoteMessage(push));
        await(() -> main.getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG) != null);
        View dialog = main.getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG).requireView();
        assertTrue(texts(dialog).toString(), texts(dialog).contains("New transfers: 1"));
        dialog.findViewById(ViewIds.transfer_push_button_view).performClick();
        screen = follow(TransferActivity.class);
        awaitOn(screen.getWindow().getDecorView(), () -> screen.getSupportFragmentManager().findFragmentByTag(FormPagerFragment.class.getName()) != null);
        awaitShows(screen, "Fall arrest harness");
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

    /** The form's field with this caption, on whichever page shows it. */
    private FieldView field(String caption) throws Exception {
        FieldView[] found = new FieldView[1];
        awaitOn(screen.getWindow().getDecorView(), () -> (found[0] = find(screen.getWindow().getDecorView(), caption)) != null);
        return found[0];
    }

    private static FieldView find(View root, String caption) {
        if (root instanceof FieldView && caption.equals(((FieldView) root).getFormField().getCaption())) {
            return (FieldView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            FieldView found = find(((ViewGroup) root).getChildAt(i), caption);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText editText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The server's submission at this place (-1: the last). */
    private JsonObject submission(int index) {
        com.google.gson.JsonArray subs = HeldWork.transfer(server, REQUEST).getAsJsonArray("Submissions");
        return subs.get(index < 0 ? subs.size() + index : index).getAsJsonObject();
    }

    /** Dana signs out from the menu; Sam signs in with his temporary password, changes it and reaches his menu. */
    private void signInAsSam() throws Exception {
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        runJob(LogoutJob.TAG);
        await(() -> shown(LoginFragment.class) != null);
        signIn("sam@northwind.example", "Temp#4821");
        await(() -> shown(ChangePasswordFragment.class) != null && shown(ChangePasswordFragment.class).getView() != null);
        View form = shown(ChangePasswordFragment.class).getView();
        ((EditText) form.findViewById(ViewIds.changePasswordCurrentPassword)).setText("Temp#4821");
        ((EditText) form.findViewById(ViewIds.changePasswordNewPassword)).setText("Harbor#7788");
        ((EditText) form.findViewById(ViewIds.changePasswordNewPasswordAgain)).setText("Harbor#7788");
        form.findViewById(ViewIds.changePasswordSave).performClick();
        press(EulaDialogFragment.class, R.id.eula_button_accept);
        followToMain();
    }
}
