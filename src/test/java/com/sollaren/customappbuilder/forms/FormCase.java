package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cabserver.HeldWork;

/** The form jobs' common steps: the screens opened over the menu, and a person's taps and typing on them. */
public abstract class FormCase extends SignInCase {
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Intent> forResult = new ArrayList<>();

    /** Dana signs in, taps "Site Inspection" and New form: the form's first page shows. */
    protected void openNewForm() throws InterruptedException {
        signInAsDanaToTheMenu();
        tap("Site Inspection");
        open(FormOptionsActivity.class);
        tap("New form");
        open(FormActivity.class);
        until(() -> find("Site name") != null);
    }

    /** Submit: the form and the module's screen close, and the transport job sends the form to the server. */
    protected void submit() throws InterruptedException {
        tap(R.id.form_footer_button_send);
        until(() -> top().isFinishing());
        closed();
        until(() -> top().isFinishing());
        closed();
        runJob(TransportJob.TAG);
        until(() -> !submissions().isEmpty());
    }

    /** The screen on top. */
    protected Activity top() {
        return screens.isEmpty() ? main : screens.get(screens.size() - 1).get();
    }

    /** Opens the screen that the top one started; the one below pauses and stops, as on a device. */
    protected <T extends Activity> T open(Class<T> type) throws InterruptedException {
        Intent next = DeviceHost.awaitNextStartedActivity(app, 30_000);
        assertNotNull("a next screen is opened", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        boolean result = shadowOf(top()).getNextStartedActivityForResult() != null;
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, next);
        shadowOf(screen.get()).setIsTaskRoot(false); // it opens above the menu in the app's task
        screen.setup();
        screens.add(screen);
        forResult.add(result ? next : null);
        return screen.get();
    }

    /** The top screen has finished: it goes away and the one below comes back, with the result it asked for. */
    protected void closed() {
        assertTrue("the screen has finished", top().isFinishing());
        ActivityController<? extends Activity> done = screens.remove(screens.size() - 1);
        Intent request = forResult.remove(forResult.size() - 1);
        done.pause().stop().destroy();
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
            below.restart();
            if (request != null) {
                shadowOf(below.get()).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            below.resume();
        }
    }

    protected void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        assertTrue(String.valueOf(DeviceHost.visibleTexts(top())), DeviceHost.idleUntil(condition, 30_000));
    }

    /** The shown view with this text on the top screen, or null. */
    protected TextView find(String text) {
        return DeviceHost.findText(top().getWindow().getDecorView(), text);
    }

    /** Waits for the text and taps it, or the view beside or around it that takes the tap (a menu icon over its title). */
    protected void tap(String text) throws InterruptedException {
        until(() -> find(text) != null);
        View view = find(text);
        ViewGroup cell = (ViewGroup) view.getParent();
        for (int i = 0; i < cell.getChildCount() && !view.isClickable(); i++) {
            view = cell.getChildAt(i).isClickable() ? cell.getChildAt(i) : view;
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int row = list.getPositionForView(view);
                list.performItemClick(view, row, list.getItemIdAtPosition(row));
                return;
            }
            view = (View) view.getParent();
        }
        assertTrue(text + " is tappable", view.isClickable());
        view.performClick();
    }

    /** Taps the list's row at this position, once shown. */
    protected void tapRow(int listId, int row) throws InterruptedException {
        until(() -> top().findViewById(listId) != null && ((AdapterView<?>) top().findViewById(listId)).getChildCount() > row);
        AdapterView<?> list = top().findViewById(listId);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
    }

    protected void tap(int id) throws InterruptedException {
        until(() -> top().findViewById(id) != null && top().findViewById(id).isShown());
        assertTrue(top().findViewById(id).performClick());
    }

    /** The input of the form field with this caption (the view after the caption). */
    protected View field(String caption) throws InterruptedException {
        until(() -> find(caption) != null);
        ViewGroup fieldView = (ViewGroup) find(caption).getParent();
        return fieldView.getChildAt(fieldView.indexOfChild(find(caption)) + 1);
    }

    protected void enter(String caption, String text) throws InterruptedException {
        EditText input = (EditText) field(caption);
        input.requestFocus();
        input.setText(text);
    }

    /** The form submissions that the server stand-in holds. */
    protected List<JsonObject> submissions() {
        return HeldWork.submissions(server);
    }

    /** The dialog that a dialog fragment of this kind shows on the top screen, once shown. */
    protected Dialog dialog(Class<? extends DialogFragment> type) throws InterruptedException {
        FragmentManager fragments = ((FragmentActivity) top()).getSupportFragmentManager();
        until(() -> fragments.findFragmentByTag(type.getName()) != null
                && ((DialogFragment) fragments.findFragmentByTag(type.getName())).getDialog() != null);
        return ((DialogFragment) fragments.findFragmentByTag(type.getName())).getDialog();
    }
}
