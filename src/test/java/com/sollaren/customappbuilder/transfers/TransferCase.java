package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.att.workforcemanager.R;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.jobs.LogoutJob;
import com.sollaren.customappbuilder.messaging.ModuleScreenCase;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.ui.activity.TransferActivity;
import com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.TransferDeclineOrCancelDialogFragment;
import com.sollaren.customappbuilder.ui.view.FieldView;

import org.junit.Before;

import java.util.function.BooleanSupplier;

import cabserver.HeldWork;

/** Form routing's steps: Dana opens Sam's Purchase Approval request from her list; its dialogs, fields and what the server holds. */
public abstract class TransferCase extends ModuleScreenCase {
    protected static final long REQUEST = 601;

    protected TransferActivity screen;

    @Before
    public void signInAsDana() throws Exception {
        signInAsDanaToTheMenu();
    }

    /** Opens Purchase Approval from the menu and Sam's request from its list. */
    protected void openTheRequest() throws Exception {
        screen = openModule(TransferActivity.class, "Purchase Approval");
        tap(screen.getWindow().getDecorView(), "Transferred from Sam Ortiz");
        awaitShows(screen, "Approval");
    }

    /** Picks the form's menu item (cancel or decline) and returns the notes dialog it opens. */
    protected View transferDialog(int menuItem) throws Exception {
        assertTrue(shadowOf(screen).clickMenuItem(menuItem));
        return dialogView(TransferDeclineOrCancelDialogFragment.class);
    }

    protected View dialogView(Class<? extends Fragment> type) throws Exception {
        awaitOn(screen.getWindow().getDecorView(), () -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentByTag(type.getName());
            return f != null && f.getView() != null;
        });
        return screen.getSupportFragmentManager().findFragmentByTag(type.getName()).requireView();
    }

    /** The form's field with this caption, on whichever page shows it. */
    protected FieldView field(String caption) throws Exception {
        FieldView[] found = new FieldView[1];
        awaitOn(screen.getWindow().getDecorView(), () -> (found[0] = find(screen.getWindow().getDecorView(), caption)) != null);
        return found[0];
    }

    private static FieldView find(View root, String caption) {
        return (FieldView) DeviceHost.find(root, v -> v instanceof FieldView && caption.equals(((FieldView) v).getFormField().getCaption()));
    }

    protected static EditText editText(View root) {
        return (EditText) DeviceHost.find(root, v -> v instanceof EditText);
    }

    /** The transport job sends what the screen queued until the server holds it; the device stays on while the job ends. */
    protected void deliver(BooleanSupplier serverHolds) throws InterruptedException {
        runJob(TransportJob.TAG);
        awaitOn(screen.getWindow().getDecorView(), serverHolds);
        awaitOn(screen.getWindow().getDecorView(),
                () -> JobManager.instance().getAllJobsForTag(TransportJob.TAG).stream().allMatch(Job::isFinished));
    }

    /** The server's submission at this place (-1: the last). */
    protected JsonObject submission(int index) {
        JsonArray subs = HeldWork.transfer(server, REQUEST).getAsJsonArray("Submissions");
        return subs.get(index < 0 ? subs.size() + index : index).getAsJsonObject();
    }

    /** Dana signs out from the menu; Sam signs in with his temporary password, changes it and reaches his menu. */
    protected void signInAsSam() throws Exception {
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        runJob(LogoutJob.TAG);
        await(() -> shown(LoginFragment.class) != null);
        signIn("sam@northwind.example", "Temp#4821");
        changePassword("Temp#4821", "Harbor#7788");
        press(EulaDialogFragment.class, R.id.eula_button_accept);
        followToMain();
    }
}
