/*
 * Each test starts signed in to the menu through @Before. Refresh must bring a module back with no
 * toast shown. Logout must run the logout job, show the login screen and clear the stored token,
 * and the token saved before logout must then be refused by the server.
 */
package com.sollaren.customappbuilder.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.jobs.LogoutJob;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The module menu's own commands for a signed-in user: refresh and log out. */
public class MenuTest extends SignInCase {

    @Before
    public void signInToTheMenu() throws Exception {
        signInAsDanaToTheMenu();
    }

    @Test
    public void refreshReloadsTheModules() throws Exception {
        // Clearing the toasts makes the null check below mean that refresh raised no toast at all.
        ShadowToast.reset();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_refresh));
        followToMain();
        await(() -> DeviceHost.visibleTexts(main).contains("Site Inspection"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutSignsOutClearsDataAndShowsLogin() throws Exception {
        // The token is kept before logging out so it can be tried against the server afterwards.
        String token = DataAccess.getInstance().getAccessToken();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_logout));
        runJob(LogoutJob.TAG);
        await(() -> shown(LoginFragment.class) != null);
        assertFalse(DataAccess.getInstance().isLoggedIn());
        assertTrue(TextUtils.isEmpty(DataAccess.getInstance().getAccessToken()));
        // The saved token is sent straight over HTTP, outside the app, so the 401 shows the
        // session ended on the server and not only on the device.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099/api/v1/setup").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals("the server ended the session", 401, c.getResponseCode());
    }
}
