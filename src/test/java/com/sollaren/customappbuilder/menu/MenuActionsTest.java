/*
 * Checks the main menu's actions and the login screen's hidden server switcher against the local
 * test server. Menu items are clicked through the activity shadow. The about dialog, reached
 * through about(), leads to the EULA, and a long press on its version line opens the debug dialog.
 * Each result is checked where it lands: dialog text, the ACTION_VIEW intent for the portal, a
 * file the server stores once the transport job uploads debug data, and the domain stored for the
 * chosen server.
 */
package com.sollaren.customappbuilder.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.ui.dialog.DialogURL;
import com.sollaren.customappbuilder.ui.fragment.AboutDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.DebugDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.EulaDialogFragment;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The module menu's actions: about, EULA, debug data, web portal, and the login screen's server switcher. */
public class MenuActionsTest extends SignInCase {

    @Test
    public void aboutShowsTheVersion() throws Exception {
        signInAsDanaToTheMenu();
        assertEquals("Version 1.0", ((TextView) about().findViewById(R.id.AppVersion)).getText().toString());
    }

    @Test
    public void eulaFetchesAndShowsTheServersText() throws Exception {
        signInAsDanaToTheMenu();
        about().findViewById(R.id.eula).performClick();
        String text = ((TextView) dialogView(EulaDialogFragment.class, R.id.eula_content)).getText().toString();
        assertTrue(text, text.contains("provided to employees of Northwind Field Services for company business only"));
    }

    @Test
    public void debugDataSentReachesTheServer() throws Exception {
        signInAsDanaToTheMenu();
        // A long press on the version line, not a menu item, opens the debug dialog.
        about().findViewById(R.id.AppVersion).performLongClick();
        // In this build the send-database button must be GONE, while the send-debug button can
        // still be clicked.
        assertEquals("no database button outside internal builds",
                View.GONE, dialogView(DebugDialogFragment.class, R.id.debug_dialog_send_database).getVisibility());
        dialogView(DebugDialogFragment.class, R.id.debug_dialog_send_debug).performClick();
        // Sending only queues the upload; running the transport job carries it out.
        runJob(TransportJob.TAG);
        // the server hands out an upload address per debug file and keeps what is put there
        await(() -> fetch("/blobs/debug-101-1-debug.log.zip") != null);
        byte[] zip = fetch("/blobs/debug-101-1-debug.log.zip");
        // A zip archive begins with the bytes PK, so the first two bytes show the stored upload is
        // a zip.
        assertEquals("a zip", "PK", new String(zip, 0, 2));
    }

    @Test
    public void webPortalOpensTheServersAddress() throws Exception {
        signInAsDanaToTheMenu();
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_web_portal));
        // Waits up to 30 000 ms for the browser intent that the menu item starts.
        Intent browse = DeviceHost.awaitNextStartedActivity(app, 30_000);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://127.0.0.1:8099/", browse.getDataString());
    }

    @Test
    public void serverSwitcherOpensOnlyForItsPasswordAndStoresTheChosenServer() throws Exception {
        // The switcher is reached before signing in, by a long press on the login screen's brand
        // view.
        main.findViewById(R.id.login_fragment_brand).performLongClick();
        answer("1234");
        assertNull("a wrong password opens nothing", showingDialog(DialogURL.class));
        chooseServer(1);
        assertEquals("http://localhost:8099", DataAccess.getInstance().getSelectedCabApiDomain(app));
    }

    /**
     * Opens the about dialog from the menu and returns the root view of its window, so callers can
     * find its views by id.
     */
    private View about() throws InterruptedException {
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_about));
        return awaitDialog(AboutDialogFragment.class).getDialog().getWindow().getDecorView();
    }

    /**
     * GETs a path from the test server and returns the whole body. It returns null for any status
     * other than 200 and for any I/O error, so callers can poll with it inside await.
     */
    private static byte[] fetch(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8099" + path).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
