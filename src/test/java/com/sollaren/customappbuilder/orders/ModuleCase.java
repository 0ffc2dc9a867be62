package com.sollaren.customappbuilder.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.ui.view.FieldView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** A signed-in user's steps in a module's screens, and what the server stand-in holds afterwards. */
public abstract class ModuleCase extends SignInCase {
    protected static final long WAIT = 30_000;

    /** Taps the module's tile in the menu and opens the screen it starts. */
    protected <T extends Activity> T openModule(String name, Class<T> screen) throws InterruptedException {
        tapModule(name);
        return follow(screen);
    }

    /** Opens the screen the app has just started. */
    protected <T extends Activity> T follow(Class<T> screen) throws InterruptedException {
        Intent next = DeviceHost.awaitNextStartedActivity(app, WAIT);
        assertNotNull("a next screen is opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    protected void waitFor(Activity screen, BooleanSupplier condition) throws InterruptedException {
        assertTrue(String.valueOf(DeviceHost.visibleTexts(screen)), DeviceHost.idleUntil(condition, WAIT));
    }

    /** The text box of the form field with this caption. */
    protected static EditText field(Activity screen, String caption) {
        View f = DeviceHost.find(screen.getWindow().getDecorView(), v -> v instanceof FieldView && v.isShown() && caption.equals(((FieldView) v).getFormField().getCaption()));
        assertNotNull(caption, f);
        return (EditText) DeviceHost.find(f, v -> v instanceof EditText);
    }

    protected static void tap(Activity screen, int id) {
        tap(screen.getWindow().getDecorView(), id);
    }

    protected static void tap(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
    }

    /** Lets the device's scheduler run the transport queue until the server holds what was sent. */
    protected void deliver(BooleanSupplier serverHolds) throws InterruptedException {
        runJobUntil(TransportJob.TAG, serverHolds);
        // the device stays on while the job ends (its answers come on the main thread)
        DeviceHost.idleUntil(() -> JobManager.instance().getAllJobsForTag(TransportJob.TAG).stream().allMatch(Job::isFinished), WAIT);
    }

    /** A field of the server stand-in's state (its work: orders, shifts, submissions). */
    protected static Object held(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True when a value in this list of field values (Path/Value) is the text. */
    protected static boolean holdsValue(JsonElement values, String text) {
        return values != null && values.toString().contains("\"" + text + "\"");
    }

    protected JsonObject serverWork(String part) {
        return (JsonObject) held(held(server, "work"), part);
    }
}
