/*
 * Checks two outcomes of a refused token, each starting from Dana's module menu. An expired access
 * token must be replaced, with the menu reloaded and no toast shown. Revoked sessions must lead,
 * through the logout job, back to the login screen with no token stored.
 */
package com.sollaren.customappbuilder.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.jobs.LogoutJob;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;

import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The token rule: an expired access token is refreshed and the request replayed; a refused refresh token logs out. */
public class TokenRefreshTest extends SignInCase {

    /**
     * JUnit runs the superclass's startServerAndApp first, so the server and the main screen
     * already exist here.
     */
    @Before
    public void signInToTheMenu() throws Exception {
        signInAsDanaToTheMenu();
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestReplayed() throws Exception {
        String before = DataAccess.getInstance().getAccessToken();
        server.expireAccessTokens();
        // Clears earlier toasts so the null check below sees only what this refresh shows.
        ShadowToast.reset();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_refresh));
        // The refresh is expected to start a new MainActivity, which followToMain opens before the
        // menu is checked.
        followToMain();
        await(() -> DeviceHost.visibleTexts(main).contains("Site Inspection"));
        assertNotEquals(before, DataAccess.getInstance().getAccessToken());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectedRefreshTokenLogsTheUserOut() throws Exception {
        server.revokeSessions();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_refresh));
        await(() -> !JobManager.instance().getAllJobRequestsForTag(LogoutJob.TAG).isEmpty());
        // Robolectric runs no job scheduler, so the logout job the wait above saw queued is run by
        // hand.
        runJob(LogoutJob.TAG);
        await(() -> shown(LoginFragment.class) != null);
        assertFalse(DataAccess.getInstance().isLoggedIn());
        assertTrue(TextUtils.isEmpty(DataAccess.getInstance().getAccessToken()));
    }
}
