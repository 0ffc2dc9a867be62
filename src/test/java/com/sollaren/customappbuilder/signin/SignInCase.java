package com.sollaren.customappbuilder.signin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.att.workforcemanager.R;
import app.resource.ids.ViewIds;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.transport.TransportJobWork;
import com.sollaren.customappbuilder.ui.activity.MainActivity;
import com.sollaren.customappbuilder.ui.dialog.DialogURL;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import cabserver.CabServer;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;

/** The sign-in jobs' common steps: the server stand-in on the app's port, the app from its launcher, a user's taps. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class SignInCase {
    static final long WAIT = 30_000;

    protected CabServer server;
    protected Application app;
    protected MainActivity main;
    private ActivityController<MainActivity> mainController;

    @Before
    public void startServerAndApp() throws Exception {
        server = new CabServer();
        server.start(8099);
        app = DeviceHost.boot();
        // a device with a screen lock, so no "no screen lock" warning covers the screens
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.61);
        fix.setLongitude(-122.33);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();
        followToMain();
        await(() -> main.findViewById(R.id.button_login) != null);
    }

    /**
     * The device stays on while a transport run that the test started ends: its answers come on the main thread, whose
     * queue the next test's start clears, and a run left waiting for one would hold the transport's lock for good.
     */
    @After
    public void stopServer() throws InterruptedException {
        DeviceHost.idleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(SignInCase::inTransportRun), WAIT);
        server.stop();
    }

    private static boolean inTransportRun(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals(TransportJobWork.class.getName()) && frame.getMethodName().equals("run")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the MainActivity that the current screen started (the app re-creates it after login); the finished one
     * goes through pause, stop and destroy, as on a device.
     */
    protected void followToMain() throws InterruptedException {
        Intent next;
        do {
            next = DeviceHost.awaitNextStartedActivity(app, WAIT);
            assertNotNull("a next screen is opened", next);
        } while (!MainActivity.class.getName().equals(next.getComponent().getClassName()));
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = mainController.get();
    }

    protected void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        assertTrue(String.valueOf(DeviceHost.visibleTexts(main)), DeviceHost.idleUntil(condition, WAIT));
    }

    protected void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    protected void click(int id) {
        View view = main.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Types the user's name and password into the login screen and presses sign-in. */
    protected void signIn(String user, String password) {
        type(R.id.login_username, user);
        type(R.id.login_password, password);
        click(R.id.button_login);
    }

    /** Dana signs in, accepts the EULA and her module menu shows the data file's first module. */
    protected void signInAsDanaToTheMenu() throws InterruptedException {
        signInToTheMenu("dana@northwind.example", "Welcome#2026", "Site Inspection");
    }

    /** The user signs in, accepts the EULA and the module menu shows this module. */
    protected void signInToTheMenu(String user, String password, String module) throws InterruptedException {
        signIn(user, password);
        press(EulaDialogFragment.class, R.id.eula_button_accept);
        followToMain();
        await(() -> DeviceHost.visibleTexts(main).contains(module));
    }

    /** Fills in the change-password screen, once it shows, with the current password and a new one, and saves. */
    protected void changePassword(String current, String next) throws InterruptedException {
        await(() -> shown(ChangePasswordFragment.class) != null && shown(ChangePasswordFragment.class).getView() != null);
        View form = shown(ChangePasswordFragment.class).getView();
        ((EditText) form.findViewById(ViewIds.changePasswordCurrentPassword)).setText(current);
        ((EditText) form.findViewById(ViewIds.changePasswordNewPassword)).setText(next);
        ((EditText) form.findViewById(ViewIds.changePasswordNewPasswordAgain)).setText(next);
        form.findViewById(ViewIds.changePasswordSave).performClick();
    }

    /** Runs the app's job of this tag now, as the device's job scheduler does (Robolectric runs none), off the main thread. */
    protected void runJob(String tag) {
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(tag)) {
            JobProxy.Common common = new JobProxy.Common(app, new JobCat("device"), request.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            if (pending != null) {
                new Thread(() -> common.executeJobRequest(pending, null)).start();
            }
        }
    }

    /** Runs the app's job of this tag, as the device's scheduler would, until the condition holds (the app may schedule it a moment later). */
    protected void runJobUntil(String tag, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            runJob(tag);
            DeviceHost.idleUntil(condition, 1_000);
        }
        assertTrue(tag + " done", condition.getAsBoolean());
    }

    protected Fragment shown(Class<? extends Fragment> type) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(type.getName());
        return f != null && f.isAdded() ? f : null;
    }

    /** Waits for the fragment's screen and presses one of its views. */
    protected void press(Class<? extends Fragment> type, int id) throws InterruptedException {
        await(() -> shown(type) != null && shown(type).getView() != null);
        View view = shown(type).getView().findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Opens the screen of this type that the app started next; the one below (null: the menu) pauses, as on a device. */
    protected <T extends Activity> ActivityController<T> openStarted(Class<T> type, ActivityController<?> below)
            throws InterruptedException {
        Intent next;
        do {
            next = DeviceHost.awaitNextStartedActivity(app, WAIT);
            assertNotNull("a " + type.getSimpleName() + " is opened", next);
        } while (!type.getName().equals(next.getComponent().getClassName()));
        (below != null ? below : mainController).pause();
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Taps the nearest clickable view around a text that the person sees on this screen. */
    protected void tap(Activity screen, String text) throws InterruptedException {
        View[] found = new View[1];
        await(() -> (found[0] = DeviceHost.findText(screen.getWindow().getDecorView(), text)) != null);
        View view = found[0];
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps the menu's icon of the module of that name (on phones the icon is the part that opens it). */
    protected void tapModule(String name) throws InterruptedException {
        View[] icon = new View[1];
        await(() -> (icon[0] = moduleIcon(main.getWindow().getDecorView(), name)) != null);
        icon[0].performClick();
    }

    /** The menu's clickable view of the module of that name (its icon on the grid), or null. */
    protected static View moduleIcon(View root, String name) {
        return DeviceHost.find(root, v -> v.getTag() instanceof Module && v.hasOnClickListeners()
                && name.equals(((Module) v.getTag()).getName()));
    }

    /** On the login screen, the brand's long press opens the server switcher behind its password; picks this entry. */
    protected void chooseServer(int entry) throws InterruptedException {
        main.findViewById(R.id.login_fragment_brand).performLongClick();
        answer("8910");
        RadioGroup servers = (RadioGroup) dialogView(DialogURL.class, R.id.dialog_radiogroup);
        servers.getChildAt(entry).performClick();
        ((AlertDialog) awaitDialog(DialogURL.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> showingDialog(DialogURL.class) == null);
    }

    /** Types the answer into the password prompt and presses OK. */
    protected void answer(String password) throws InterruptedException {
        ((EditText) dialogView(InputDialogFragment.class, R.id.fragment_dialog_input)).setText(password);
        ((AlertDialog) awaitDialog(InputDialogFragment.class).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> showingDialog(InputDialogFragment.class) == null);
    }

    /** The dialog of this type that shows on the main screen, or null. */
    protected <T extends DialogFragment> T showingDialog(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    protected <T extends DialogFragment> T awaitDialog(Class<T> type) throws InterruptedException {
        await(() -> showingDialog(type) != null);
        return showingDialog(type);
    }

    protected View dialogView(Class<? extends DialogFragment> type, int id) throws InterruptedException {
        await(() -> showingDialog(type) != null && showingDialog(type).getDialog().findViewById(id) != null);
        return showingDialog(type).getDialog().findViewById(id);
    }
}
