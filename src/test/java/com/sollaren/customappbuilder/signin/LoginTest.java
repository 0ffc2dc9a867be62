/*
 * Checks two sign-in outcomes. The full sign-in must show the grid menu with four named modules. A
 * wrong password must show the server's error as a toast and leave the login fragment shown.
 */
package com.sollaren.customappbuilder.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuGridFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Log in: EULA acceptance leads to the module menu; a wrong password shows the server's error. */
public class LoginTest extends SignInCase {

    @Test
    public void acceptingTheEulaOpensTheGridMenuWithTheUsersModules() throws Exception {
        signInAsDanaToTheMenu();
        await(() -> shown(MenuGridFragment.class) != null);
        List<String> texts = DeviceHost.visibleTexts(main);
        // The failure message prints every visible text, so a missing module can be seen next to
        // what was shown.
        assertTrue(texts.toString(), texts.containsAll(List.of("Time Clock", "Messages", "Work Orders", "Purchase Approval")));
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        signIn("dana@northwind.example", "wrong");
        // The test waits for any toast before reading its text, because the error comes back from
        // the server after the tap.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(LoginFragment.class));
    }
}
