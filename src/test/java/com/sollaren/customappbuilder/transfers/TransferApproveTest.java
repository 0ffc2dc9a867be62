package com.sollaren.customappbuilder.transfers;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.att.workforcemanager.R;

import org.junit.Test;

import cabserver.HeldWork;

/** Form routing: Dana approves Sam's request on its second page, which completes it on the server. */
public class TransferApproveTest extends TransferCase {

    @Test
    public void approvingTheRequestCompletesIt() throws Exception {
        openTheRequest();
        radioButton(field("Approved"), "Approved").performClick();
        screen.findViewById(R.id.form_footer_button_send).performClick();
        deliver(() -> !HeldWork.transfer(server, REQUEST).get("Active").getAsBoolean());
        assertTrue(String.valueOf(submission(-1)), submission(-1).toString().contains("{\"Path\":\"P:2;F:1\",\"Value\":\"1\"}"));
    }

    /** The field's option with this label (the field's caption may read the same). */
    private static RadioButton radioButton(View root, String label) {
        if (root instanceof RadioButton && label.contentEquals(((RadioButton) root).getText())) {
            return (RadioButton) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            RadioButton found = radioButton(((ViewGroup) root).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
