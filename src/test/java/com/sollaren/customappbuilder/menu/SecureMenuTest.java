/*
 * Covers the password features of the secure build flavor, and the class-level assumption skips
 * them on any other build. One test runs the password status job and reads the days-left line of
 * the expiry dialog. The other submits change-password twice, first with a wrong current password
 * and then with the right one. It checks the toasts and then the server's token endpoint.
 * tokenStatus posts a password grant for the signed-in user, so the test can see which password
 * the server now accepts.
 */
package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import app.resource.ids.ViewIds;
import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.jobs.PasswordStatusJob;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.ui.fragment.ChangePasswordFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpirationDialogFragment;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The menu's password jobs of the secure flavor: the expiry warning and change password. CI runs them in its second
 * pass, built with -Dflavor=encoreSeccomm; other builds skip them.
 */
public class SecureMenuTest extends SignInCase {

    @BeforeClass
    public static void secureBuildsOnly() {
        // assumeTrue in @BeforeClass marks every test here as skipped, not failed, when the build
        // is not secure.
        assumeTrue("a secure flavor", BuildConfigUtils.isSecure());
    }

    @Test
    public void expiryWarningShowsTheDaysLeft() throws Exception {
        signInToTheMenu("ravi@northwind.example", "Autumn#2025", "Site Inspection");
        // Running the job brings up the expiry dialog; the test then waits for the fragment and
        // for its view before reading the line.
        runJob(PasswordStatusJob.TAG);
        await(() -> shown(PasswordExpirationDialogFragment.class) != null && shown(PasswordExpirationDialogFragment.class).getView() != null);
        TextView line = shown(PasswordExpirationDialogFragment.class).getView().findViewById(ViewIds.passwordExpirationLine2);
        // the server's password is 85 days old and lives 90 days: 4 whole days are left
        assertEquals("Your password expires in 4 days.", line.getText().toString());
    }

    @Test
    public void changePasswordRefusesAWrongCurrentPasswordThenChangesItOnTheServer() throws Exception {
        signInAsDanaToTheMenu();
        shadowOf(main).clickMenuItem(R.id.main_menu_change_password);
        // The first attempt uses a wrong current password and must be refused with a toast.
        change("Wrong#0000");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The current password is wrong.", ShadowToast.getTextOfLatestToast());
        change("Welcome#2026");
        await(() -> "Your password was changed.".equals(ShadowToast.getTextOfLatestToast()));
        // The fragment closing shows that the change finished on the device side.
        await(() -> shown(ChangePasswordFragment.class) == null);
        // The server must now accept the new password with 200 and refuse the password it replaced
        // with 400.
        assertEquals(200, tokenStatus("Harbor#7788"));
        assertEquals(400, tokenStatus("Welcome#2026"));
    }

    private void change(String current) throws InterruptedException {
        // Clearing toasts first stops a toast from the previous attempt from satisfying the next
        // await.
        ShadowToast.reset();
        changePassword(current, "Harbor#7788");
    }

    /** The server's answer to Dana signing in with this password. */
    private static int tokenStatus(String password) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST with the form-encoded grant, and
        // getResponseCode returns the status without reading the body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/api/v1/token").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("grant_type=password&username=dana@northwind.example&password="
                + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }
}
