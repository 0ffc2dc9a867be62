/*
 * Walks through one form as a person would. Sending it empty is refused with a toast. The test
 * then fills each kind of field, toggles a condition, checks the calculated totals and the decimal
 * limit, and adds two repeating-section items through addPart. After submitting, it reads the
 * submission held for the server and compares each field's Value by its Path.
 */
package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.att.workforcemanager.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** Fill in and submit: required field, the field kinds, the condition, the calculation, a repeating section, then sent. */
public class FillInAndSubmitTest extends FormCase {

    @Test
    public void fillInAndSubmitReachesTheServer() throws Exception {
        openNewForm();
        // Site name is still empty, so sending shows the required-field toast and keeps the form
        // open.
        tap(R.id.form_footer_button_send);
        assertEquals("Site name is required.", ShadowToast.getTextOfLatestToast());
        assertFalse("the form stays", top().isFinishing());
        enter("Site name", "Pier 9");
        field("Inspection date").performClick();
        AlertDialog date = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(2026, 2, 14);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "Yes" shows the Hazard description field. "No" hides it again, and "Yes" brings it back
        // so its text is still sent.
        tap("Yes");
        enter("Hazard description", "Loose railing");
        tap("No");
        assertNull(find("Hazard description"));
        tap("Yes");
        tap("Ladder");
        tap("Harness");
        // The drop-down opens a search screen. Tapping "Rain" finishes it, and closed() hands its
        // result back to the form.
        field("Weather").performClick();
        open(DropDownSearchActivity.class);
        tap("Rain");
        until(() -> top().isFinishing());
        closed();
        // Child 1 of the recipients field is the address input. The Done action adds the typed
        // address to the list.
        EditText email = (EditText) ((ViewGroup) field("Report recipients")).getChildAt(1);
        email.setText("ops@northwind.example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);

        tap(R.id.form_footer_button_next);
        enter("Hours on site", "3");
        enter("Hourly rate", "45.00");
        // Moving focus away runs the calculation: 3 × 45.00 shows as $135.00, and 4 × 45.00 as
        // $180.00.
        field("Hours on site").requestFocus();
        assertEquals("$135.00", ((TextView) field("Labor total")).getText().toString());
        enter("Hours on site", "4");
        field("Hourly rate").requestFocus();
        assertEquals("$180.00", ((TextView) field("Labor total")).getText().toString());
        assertNull("the calculated total can't be typed in", ((TextView) field("Labor total")).getKeyListener());
        tap("Parts used");
        EditText unitPrice = (EditText) field("Unit price");
        unitPrice.setText("1.12345");
        // Inserting "9" after "1." would give 1.912345, with six decimals, so the input refuses it
        // and the text stays as it was.
        unitPrice.getText().insert(2, "9");
        assertEquals("a sixth decimal is not taken", "1.12345", unitPrice.getText().toString());
        addPart("2", "24.50", "49");
        // Save-and-add stores the first part and starts a second, empty one.
        tap(R.id.form_footer_button_save_add);
        addPart("1", "129", "129");
        tap(R.id.form_footer_button_done);
        tap("Close");
        submit();

        Map<String, String> values = new HashMap<>();
        // Keeps each Value as raw JSON, so text stays quoted while numbers such as 4 and 180.00 do
        // not.
        for (JsonElement v : submissions().get(0).getAsJsonArray("FieldValues")) {
            values.put(((JsonObject) v).get("Path").getAsString(), ((JsonObject) v).get("Value").toString());
        }
        assertEquals("\"Pier 9\"", values.get("P:1;F:1"));
        // DatePicker months count from 0, so updateDate(2026, 2, 14) is March 14. substring skips
        // the opening quote.
        assertEquals("2026-03-14", values.get("P:1;F:2").substring(1, 11));
        // The "Yes" choice is sent as "1", and Rain as "2".
        assertEquals("\"1\"", values.get("P:1;F:3"));
        assertEquals("\"Loose railing\"", values.get("P:1;F:4"));
        assertEquals("[\"1\",\"2\"]", values.get("P:1;F:5"));
        assertEquals("\"2\"", values.get("P:1;F:6"));
        assertEquals("[\"ops@northwind.example\"]", values.get("P:1;F:9"));
        assertEquals("4", values.get("P:2;F:1"));
        assertEquals("180.00", values.get("P:2;F:3"));
        // The two parts differ only in the I: part of their path, numbered 1 and 2 in the order
        // they were added.
        assertEquals("49", values.get("P:2;F:4;I:1;SF:4"));
        assertEquals("129", values.get("P:2;F:4;I:2;SF:4"));
    }

    /** One item of the repeating section: quantity and unit price give its line total. */
    private void addPart(String quantity, String price, String lineTotal) throws InterruptedException {
        // Leaving Unit price by focusing Quantity runs the line calculation, for example 2 × 24.50
        // = 49.
        enter("Quantity", quantity);
        enter("Unit price", price);
        field("Quantity").requestFocus();
        assertEquals(lineTotal, ((TextView) field("Line total")).getText().toString());
    }
}
