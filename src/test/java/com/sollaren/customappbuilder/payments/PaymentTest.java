/*
 * Starts PaymentActivity the way a caller does: the payment arguments are turned into JSON,
 * encrypted to Base64 and passed as an intent extra, and the result comes back as an encrypted
 * extra on the result intent. @Before signs in and waits for the summary with the amount and its
 * Collect item; @After sets an authorizer that refuses every payment, so an approval set in one
 * test is not left in place for the next. The reader test goes through the location alert, a
 * decline and then an approval that the server records as captured. The manual test checks the
 * empty-card message and then a decline.
 */
package com.sollaren.customappbuilder.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.att.workforcemanager.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.ui.activity.PaymentActivity;
import com.sollaren.customappbuilder.ui.fragment.PaymentArgs;
import com.sollaren.customappbuilder.ui.fragment.PaymentResults;
import com.stripe.stripeterminal.Terminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cabserver.HeldWork;


/** Payments: PaymentActivity started by a caller with its encrypted arguments, on the simulated reader and by hand. */
public class PaymentTest extends SignInCase {

    private PaymentActivity pay;

    @Before
    public void startThePayment() throws Exception {
        signInAsDanaToTheMenu();
        // 12.5 and 1250 are the same amount, once in units and once in cents; the server's record
        // is later checked against 1250.
        String args = EncryptDecryptFactory.create().encryptToBase64String(
                new PaymentArgs(12.5, 1250, "$12.50", "USD", PaymentActivity.ENTITY_TYPE_ORDER, 7001L).toJson());
        // The activity is started for a result from main, so the result intent it sets when it
        // finishes can be read afterwards.
        main.startActivityForResult(new Intent(main, PaymentActivity.class).putExtra(PaymentActivity.PAYMENT_ARGS_JSON_ENC, args), 1);
        pay = openStarted(PaymentActivity.class, null).get();
        await(() -> DeviceHost.visibleTexts(pay).contains("$12.50") && pay.findViewById(R.id.payment_summary_collect_menu_item) != null);
    }

    @After
    public void unpaidAgain() {
        Terminal.setPaymentAuthorizer(intent -> false);
    }

    @Test
    public void cardReaderPaymentIsDeclinedThenPaid() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, Collect is refused with the no-location alert, whose message pressOnAlert
        // returns after pressing OK.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pay.findViewById(R.id.payment_summary_collect_menu_item).performClick();
        assertEquals(pay.getString(R.string.payment_no_location_error), pressOnAlert(R.id.buttonOK));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        pay.findViewById(R.id.payment_summary_collect_menu_item).performClick();
        // Picks the card reader, then the simulated reader and its location; the authorizer still
        // refuses, so the reason shown is a decline.
        tap(pay, pay.getString(R.string.use_card_reader));
        tap(pay, "STRM-SIMULATED-1");
        tap(pay, "Simulated location");
        awaitReason();
        assertEquals("Your card was declined.", reason());

        pay.findViewById(R.id.card_reader_status_close_menu_item).performClick();
        // From here the authorizer approves, so the next reader payment goes through.
        Terminal.setPaymentAuthorizer(intent -> true);
        tap(pay, pay.getString(R.string.use_card_reader));
        // updateOffered always returns false, so here it only answers any open dialog on each
        // check; the condition becomes true once the activity is finishing.
        await(() -> pay.isFinishing() || updateOffered());
        if (!pay.isFinishing()) {
            awaitReason();
        }
        await(pay::isFinishing);
        // The result extra is decrypted and parsed the same way the arguments were built.
        PaymentResults results = BaseModel.fromJson(EncryptDecryptFactory.create().decryptFromBase64String(
                shadowOf(pay).getResultIntent().getStringExtra(PaymentActivity.PAYMENT_RESULTS_JSON_ENC)), PaymentResults.class);
        assertEquals(PaymentActivity.RESULT_SUCCESSFUL, results.getResult());
        // The server's record for the returned payment id must be captured, with the amount in
        // cents given at the start.
        JsonObject held = HeldWork.payment(server, results.getPaymentId());
        assertTrue(String.valueOf(held), held.get("Captured").getAsBoolean());
        assertEquals(1250, held.get("Amount").getAsInt());
    }

    @Test
    public void manualEntryRefusesAnEmptyCardAndShowsTheDecline() throws Exception {
        pay.findViewById(R.id.payment_summary_collect_menu_item).performClick();
        tap(pay, pay.getString(R.string.enter_card_manually));
        await(() -> pay.findViewById(R.id.manual_entry_payment_card_input_widget) != null);
        pay.findViewById(R.id.manual_entry_payment_pay_menu_item).performClick();
        TextView status = pay.findViewById(R.id.manual_entry_payment_status_field);
        // Pay with no card details must put the card-missing text into the status field.
        await(() -> pay.getString(R.string.card_details_missing).contentEquals(status.getText()));

        // The widget's first three children are taken as the number, expiry and CVC boxes, in that
        // order; even the filled card must end in a decline.
        ViewGroup card = pay.findViewById(R.id.manual_entry_payment_card_input_widget);
        ((EditText) card.getChildAt(0)).setText("4242 4242 4242 4242");
        ((EditText) card.getChildAt(1)).setText("12/40");
        ((EditText) card.getChildAt(2)).setText("123");
        pay.findViewById(R.id.manual_entry_payment_pay_menu_item).performClick();
        await(() -> status.getText().toString().contains("Your card was declined."));
    }

    /** The reader's update offered on connect, or its completion: the person answers, so the payment goes on. */
    private boolean updateOffered() {
        // For each shown dialog it presses Negative, or OK when there is no Negative. It always
        // returns false, so inside a wait condition it answers dialogs without ending the wait.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View button = dialog.findViewById(R.id.buttonNegative) != null ? dialog.findViewById(R.id.buttonNegative) : dialog.findViewById(R.id.buttonOK);
            if (dialog.isShowing() && button != null) {
                button.performClick();
            }
        }
        return false;
    }

    private void awaitReason() throws InterruptedException {
        // Waits up to 30 seconds until the reason text is present and not empty, or until the
        // activity is finishing; && binds tighter than ||, so finishing alone ends the wait. On
        // failure the message lists the visible texts and the count of shown dialogs.
        assertTrue(DeviceHost.visibleTexts(pay) + " " + ShadowDialog.getShownDialogs().size(), DeviceHost.idleUntil(() -> !updateOffered()
                && pay.findViewById(R.id.reader_status_reason) != null && !reason().isEmpty() || pay.isFinishing(), 30_000));
    }

    private String reason() {
        return ((TextView) pay.findViewById(R.id.reader_status_reason)).getText().toString();
    }

    /** The message of the alert shown, after pressing one of its buttons. */
    private String pressOnAlert(int button) throws InterruptedException {
        // Waits for the latest dialog to be showing with the wanted button, so that a dialog still
        // closing is not read.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(button) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(R.id.message)).getText().toString();
        alert.findViewById(button).performClick();
        // Idling the main looper lets the button's effect run before the message is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }
}
