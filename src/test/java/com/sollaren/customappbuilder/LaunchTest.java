/*
 * Boots the application as a device would and starts the activity that the manifest names as
 * launcher. It then waits up to a minute for that activity to start the next screen, which must be
 * MainActivity. MainActivity is built from that intent and checked for visible username and
 * password fields and a labelled sign-in button. The screen picture's path and the visible texts
 * are printed for whoever reads the test output.
 */
package com.sollaren.customappbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The launch job, and the app's start (README): the launcher activity waits for MainApp's start-up to finish,
 * then opens MainActivity, which shows the login screen to a new user. Prints the visible texts and saves
 * target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Application app = DeviceHost.boot();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Robolectric.buildActivity(launcher, launch).setup();

        // This is null if nothing was started within 60 000 ms, and the next assertion reports
        // that case.
        Intent next = DeviceHost.awaitNextStartedActivity(app, 60_000);
        assertNotNull("the launcher opens the next screen once start-up is complete", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The login views may be added only by later main-looper work, so the looper is idled
        // until the button exists, for up to 10 s.
        assertTrue(DeviceHost.idleUntil(() -> main.findViewById(R.id.button_login) != null, 10_000));
        EditText username = main.findViewById(R.id.login_username);
        EditText password = main.findViewById(R.id.login_password);
        TextView signIn = main.findViewById(R.id.button_login);
        assertEquals(View.VISIBLE, username.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertTrue(signIn.getText().length() > 0);

        System.out.println("Screen: " + DeviceHost.screenshot(main, "start"));
        System.out.println("Visible texts: " + DeviceHost.visibleTexts(main));
    }
}
