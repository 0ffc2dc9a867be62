/*
 * Sends a driver punch through the Driver Punch landing and its form. It then checks that the
 * server holds the punch and that a second punch soon after is met by a confirmation dialog.
 * serverHoldsPunch scans the submissions the server holds for one whose module id is 220 and whose
 * field values include the employee number.
 */
package com.sollaren.customappbuilder.timekeeping;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.att.workforcemanager.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.orders.ModuleCase;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;

import org.junit.Test;

import cabserver.HeldWork;

/** Driver punch: a Form module marked for driver punches opens the punch landing. */
public class DriverPunchTest extends ModuleCase {

    private boolean serverHoldsPunch(String employeeNumber) {
        for (JsonObject s : HeldWork.submissions(server)) {
            // holdsValue decides whether the number is among the submission's field values; the
            // first submission that matches both tests ends the scan.
            if (s.get("CompanyModuleId").getAsLong() == 220 && holdsValue(s.get("FieldValues"), employeeNumber)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPunchReachesTheServerAndASecondWithinHalfAnHourAsksFirst() throws Exception {
        signInAsDanaToTheMenu();
        FormOptionsActivity landing = openModule("Driver Punch", FormOptionsActivity.class);
        waitFor(landing, () -> landing.findViewById(R.id.driver_punch_new) != null);
        tap(landing, R.id.driver_punch_new);
        FormActivity punch = follow(FormActivity.class);
        waitFor(punch, () -> punch.findViewById(R.id.form_footer_button_send) != null);
        field(punch, "Employee number").setText("40712");
        tap(punch, R.id.form_footer_button_send);
        // deliver returns only once the server holds the punch, so the second visit below starts
        // with it recorded.
        deliver(() -> serverHoldsPunch("40712"));

        FormOptionsActivity again = openModule("Driver Punch", FormOptionsActivity.class);
        // The landing shows the earlier punch's number as **712 rather than 40712. Waiting for
        // that text makes sure the landing has loaded the punch before new is tapped.
        waitFor(again, () -> DeviceHost.visibleTexts(again).contains("**712"));
        tap(again, R.id.driver_punch_new);
        // The dialog is looked up by its class name, written as a plain string, which is the tag
        // the fragment manager holds it under.
        String tag = "com.sollaren.customappbuilder.ui.fragment.ConfirmDialogFragment";
        waitFor(again, () -> again.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment ask = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals("Your last punch was less than 30 minutes ago. Punch anyway?",
                ((TextView) ask.getDialog().findViewById(R.id.message)).getText().toString());
    }
}
