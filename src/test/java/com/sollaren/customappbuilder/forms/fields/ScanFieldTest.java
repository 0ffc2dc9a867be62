/*
 * Checks that the Asset tag field collects several scans from the scanner screen in order. One
 * value comes through the decoder callback and one is typed in the manual-entry dialog. After each
 * entry the main looper is advanced so the scanner can handle it. Closing the scanner returns both
 * values, which the field exposes by index and counts in its Scans label.
 */
package com.sollaren.customappbuilder.forms.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.att.workforcemanager.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.ui.activity.ScannerActivity;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;
import com.sollaren.customappbuilder.ui.view.FieldView;

import org.junit.Test;

import java.time.Duration;

import app.resource.ids.ViewIds;

/** The barcode scanner, from the Asset tag field: one code read by the camera, one typed, both back in the field. */
public class ScanFieldTest extends FieldHelperCase {

    @Test
    public void scannedAndTypedCodesReturnIntoTheField() throws Exception {
        toEvidencePage();
        tap("Asset tag");
        ScannerActivity scanner = openHelper(ScannerActivity.class).get();
        // the decoder reads a code from the camera
        scanner.barcodeResult(new BarcodeResult(new Result("AT-5521", null, null, BarcodeFormat.CODE_128), null));
        // Two seconds of looper time let the scanner finish handling the read before the next
        // entry starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The manual-entry button shows an InputDialogFragment; idle() runs the fragment
        // transaction so the fragment can then be found by its tag.
        scanner.findViewById(ViewIds.scannerManualEntryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog entry = (AlertDialog) ((InputDialogFragment) scanner.getSupportFragmentManager()
                .findFragmentByTag(InputDialogFragment.INPUT_DIALOG_FRAGMENT_TAG)).getDialog();
        ((EditText) entry.findViewById(R.id.fragment_dialog_input)).setText("42");
        // Pressing the positive button submits the typed 42 as the second scan.
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        scanner.findViewById(ViewIds.scannerCloseButton).performClick();
        returnToForm(scanner);
        FieldView assetTag = field("Asset tag");
        // Index 0 is the camera read and index 1 the typed code, so the field keeps scans in the
        // order they were entered, and the label counts both.
        assertEquals("AT-5521", assetTag.getScanValue(0));
        assertEquals("42", assetTag.getScanValue(1));
        assertTrue(DeviceHost.visibleTexts(form).contains("Scans (2)"));
    }
}
