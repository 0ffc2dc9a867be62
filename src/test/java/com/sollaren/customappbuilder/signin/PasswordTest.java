/*
 * Covers three password flows that start at the login screen. A temporary password must be
 * changed, and after EULA acceptance the list form of the menu opens. An expired password shows
 * the expired screen, and its back button returns to the login screen. A reset request shows the
 * success instructions, after which the test signs in again with a password that must be refused
 * with the wrong-password toast.
 */
package com.sollaren.customappbuilder.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.resource.ids.ViewIds;
import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.LoginFragment;
import com.sollaren.customappbuilder.ui.fragment.MenuListFragment;
import com.sollaren.customappbuilder.ui.fragment.PasswordExpiredFragment;
import com.sollaren.customappbuilder.ui.fragment.ResetPasswordFragment;

import org.junit.Test;

/** Passwords: a temporary one must be changed, an expired one sends the user to reset, and a reset can be asked for. */
public class PasswordTest extends SignInCase {

    @Test
    public void temporaryPasswordIsChangedThenTheListMenuOpens() throws Exception {
        signIn("sam@northwind.example", "Temp#4821");
        // After the change the EULA still has to be accepted before the main screen opens.
        changePassword("Temp#4821", "Harbor#7788");
        press(EulaDialogFragment.class, R.id.eula_button_accept);
        followToMain();
        // This account's menu opens as the list form, not as the grid form checked in LoginTest.
        await(() -> shown(MenuListFragment.class) != null);
        await(() -> DeviceHost.visibleTexts(main).contains("Site Inspection"));
    }

    @Test
    public void expiredPasswordShowsTheExpiredScreenAndLeadsBackToSignIn() throws Exception {
        signIn("lee@northwind.example", "Spring#2025");
        await(() -> shown(PasswordExpiredFragment.class) != null && shown(PasswordExpiredFragment.class).getView() != null);
        String text = ((TextView) shown(PasswordExpiredFragment.class).getView().findViewById(ViewIds.expiredPasswordText)).getText().toString();
        // The expired message must contain both the account's e-mail and the number 90.
        assertTrue(text, text.contains("lee@northwind.example") && text.contains("90"));
        press(PasswordExpiredFragment.class, ViewIds.button_back_to_signin);
        await(() -> shown(LoginFragment.class) != null);
    }

    @Test
    public void resetPasswordIsRequestedForTheUser() throws Exception {
        click(R.id.forgot_password);
        await(() -> shown(ResetPasswordFragment.class) != null && shown(ResetPasswordFragment.class).getView() != null);
        View form = shown(ResetPasswordFragment.class).getView();
        ((EditText) form.findViewById(R.id.reset_password_username)).setText("dana@northwind.example");
        form.findViewById(R.id.button_continue).performClick();
        // The success view is checked for visibility, not for presence, because it is found in the
        // form's view before any success.
        await(() -> form.findViewById(R.id.reset_password_success_instructions).getVisibility() == View.VISIBLE);
        // the old password no longer signs in: the server mailed a temporary one
        press(ResetPasswordFragment.class, R.id.button_success);
        await(() -> shown(LoginFragment.class) != null);
        signIn("dana@northwind.example", "Welcome#2026");
        // The test polls for this exact toast text, so an earlier toast with a different text does
        // not end the wait.
        await(() -> "Wrong user name or password.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
