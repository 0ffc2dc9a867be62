package com.sollaren.customappbuilder.messaging;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.signin.SignInCase;

import com.evernote.android.job.JobManager;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Steps on a module's own screens: open the module from the menu, read what a screen shows, tap a shown text. */
public abstract class ModuleScreenCase extends SignInCase {

    /**
     * Each test starts the app's process afresh, so its job scheduler starts afresh too: the job library's singleton
     * (with the finished jobs it remembers by id) would otherwise outlive the test here, which no process does.
     */
    @Rule
    public final TestRule freshJobScheduler = (test, description) -> new Statement() {
        @Override
        public void evaluate() throws Throwable {
            Field instance = JobManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            test.evaluate();
        }
    };

    /** Taps the module on the menu (its icon on the grid, its row on the list) and opens the screen that the tap starts. */
    protected <T extends Activity> T openModule(Class<T> type, String name) throws InterruptedException {
        View root = main.getWindow().getDecorView();
        awaitOn(root, () -> texts(root).contains(name));
        View icon = moduleIcon(root, name);
        if (icon != null) {
            icon.performClick();
        } else {
            tap(root, name);
        }
        return follow(type);
    }

    /** Opens the screen of this type that the app started last. */
    protected <T extends Activity> T follow(Class<T> type) throws InterruptedException {
        Intent next;
        do {
            next = DeviceHost.awaitNextStartedActivity(app, 30_000);
            assertNotNull(type.getSimpleName() + " is opened", next);
        } while (!type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts shown under this view, in layout order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
                texts.add(((TextView) root).getText().toString());
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    protected static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    protected static void awaitOn(View root, BooleanSupplier condition) throws InterruptedException {
        assertTrue(String.valueOf(texts(root)), DeviceHost.idleUntil(condition, 30_000));
    }

    /** Waits until the screen shows the text. */
    protected static void awaitShows(Activity screen, String text) throws InterruptedException {
        awaitOn(screen.getWindow().getDecorView(), () -> texts(screen).contains(text));
    }

    /** Taps the shown text: its clickable view, or its row in a list. */
    protected static void tap(View root, String text) throws InterruptedException {
        awaitOn(root, () -> texts(root).contains(text));
        View view = DeviceHost.findText(root, text);
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.hasOnClickListeners() || v instanceof Checkable) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("nothing to tap on " + text);
    }
}
