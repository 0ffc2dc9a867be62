/*
 * Drives the work-order module against the server that the test runs: it signs in, opens the order
 * list, opens one order and moves it through its statuses with the status dialog, filling,
 * drafting and sending status forms on the way. After each step it waits until the server's copy
 * of that order shows the new status and form values. The second test hands a push message to the
 * push service and follows the dialog it raises into the order list. The helpers job, open and
 * changeStatus all work on the OrderActivity passed in. changeStatus needs an order's read view to
 * be open already, because it waits for that view's status button.
 */
package com.sollaren.customappbuilder.orders;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.att.workforcemanager.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.models.OrderJob;
import com.sollaren.customappbuilder.models.OrderStatus;
import com.sollaren.customappbuilder.transport.push.PushListenerService;
import com.sollaren.customappbuilder.ui.activity.OrderActivity;
import com.sollaren.customappbuilder.ui.activity.PushReceivedBroadcastReceiver;
import com.sollaren.customappbuilder.ui.fragment.OrderPushDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.List;

/** Work orders: the server's orders listed and read, status changes with and without status forms, the push dialog. */
public class OrdersTest extends ModuleCase {

    /**
     * Scans the Jobs array of the server's held "orders" work for the entry with this OrderJobId.
     * It returns null when none matches, so the get that follows in a caller's condition would
     * fail on null.
     */
    private JsonObject job(long id) {
        for (JsonElement e : serverWork("orders").getAsJsonArray("Jobs")) {
            if (e.getAsJsonObject().get("OrderJobId").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Clicks each row whose OrderJob has the id, passing a row view built fresh from the adapter
     * and the position as the item id. If no row matches, nothing is clicked and nothing fails
     * here; the caller's next wait is what fails.
     */
    private void open(OrderActivity orders, long orderJobId) {
        ListView list = orders.findViewById(R.id.order_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((OrderJob) list.getAdapter().getItem(i)).getOrderJobId() == orderJobId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** Presses the read view's status button, picks the status (none: just Save) and saves. */
    private void changeStatus(OrderActivity orders, String label) throws InterruptedException {
        // The status button exists only once an order's read view is shown, so tapping it at once
        // could find no view.
        waitFor(orders, () -> orders.findViewById(R.id.order_read_button_status) != null);
        tap(orders, R.id.order_read_button_status);
        // The status dialog is looked up by its fragment tag, which is the dialog class's full
        // name.
        String tag = "com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment";
        waitFor(orders, () -> orders.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment dialog = orders.getSupportFragmentManager().findFragmentByTag(tag);
        ListView statuses = dialog.getView().findViewById(R.id.order_status_list);
        // A null label skips the loop, so Save runs with nothing picked; the test relies on this
        // to draw the "Select a status." toast.
        for (int i = 0; label != null && i < statuses.getCount(); i++) {
            if (((OrderStatus) statuses.getItemAtPosition(i)).getLabel().equals(label)) {
                // No row view is passed; the list's item click gets only the position and the id.
                statuses.performItemClick(null, i, i);
            }
        }
        // Save is pressed whether or not a status was picked.
        dialog.getView().findViewById(R.id.order_status_list_button_save).performClick();
    }

    @Test
    public void statusChangesAndStatusFormsReachTheServerAndTheCompletedOrderLeavesTheList() throws Exception {
        signInAsDanaToTheMenu();
        OrderActivity orders = openModule("Work Orders", OrderActivity.class);
        waitFor(orders, () -> DeviceHost.visibleTexts(orders).containsAll(List.of("Elm Street Dental", "Harbor Logistics")));
        open(orders, 511);
        // The order's detail text shows only after the read view for order 511 has opened.
        waitFor(orders, () -> DeviceHost.visibleTexts(orders).contains("SC-1041"));

        // Clearing the toasts means the toast checked next can only come from this refused Save.
        ShadowToast.reset();
        changeStatus(orders, null);
        assertEquals("Select a status.", ShadowToast.getTextOfLatestToast());
        // The refused Save leaves the status dialog shown, since its view is fetched by tag here;
        // Cancel closes it so the next changeStatus opens a fresh one.
        tap(orders.getSupportFragmentManager().findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.OrderStatusDialogFragment").getView(), R.id.order_status_list_button_cancel);
        changeStatus(orders, "En Route");
        // Runs the transport job until the server's copy of order 511 has status 2.
        deliver(() -> job(511).get("Status").getAsInt() == 2);

        // This status brings a status form: it is saved as a draft, reopened with continue-form,
        // and must still hold the drafted contact text.
        changeStatus(orders, "On Site");
        waitFor(orders, () -> orders.findViewById(R.id.form_footer_button_draft) != null);
        field(orders, "Contact on site").setText("Priya at the front desk");
        tap(orders, R.id.form_footer_button_draft);
        waitFor(orders, () -> orders.findViewById(R.id.order_read_button_continue_form) != null
                && orders.findViewById(R.id.order_read_button_continue_form).isShown());
        tap(orders, R.id.order_read_button_continue_form);
        waitFor(orders, () -> orders.findViewById(R.id.form_footer_button_send) != null);
        assertEquals("Priya at the front desk", field(orders, "Contact on site").getText().toString());
        ((View) DeviceHost.find(orders.getWindow().getDecorView(), v -> v instanceof TextView && "Parts on hand".contentEquals(((TextView) v).getText())).getParent()).performClick();
        waitFor(orders, () -> orders.findViewById(R.id.form_footer_button_save_add) != null);
        field(orders, "Part name").setText("Breaker 20A");
        // Save-and-add stores the first part and empties the field for a second one, which the
        // wait below checks.
        tap(orders, R.id.form_footer_button_save_add);
        waitFor(orders, () -> field(orders, "Part name").getText().length() == 0);
        field(orders, "Part name").setText("Wire nuts");
        tap(orders, R.id.form_footer_button_done);
        // Both parts are listed as ": " followed by the part name.
        waitFor(orders, () -> DeviceHost.visibleTexts(orders).containsAll(List.of(": Breaker 20A", ": Wire nuts")));
        tap(orders, R.id.section_items_list_button_close);
        waitFor(orders, () -> orders.findViewById(R.id.form_footer_button_send) != null);
        tap(orders, R.id.form_footer_button_send);
        // Status 3 and all three form values must reach the server's StatusFieldValues together.
        deliver(() -> job(511).get("Status").getAsInt() == 3 && holdsValue(job(511).get("StatusFieldValues"), "Priya at the front desk")
                && holdsValue(job(511).get("StatusFieldValues"), "Breaker 20A") && holdsValue(job(511).get("StatusFieldValues"), "Wire nuts"));

        // The first Send is refused with the required-field toast, and the form is sent again once
        // that field is filled.
        changeStatus(orders, "Complete");
        waitFor(orders, () -> orders.findViewById(R.id.form_footer_button_send) != null);
        tap(orders, R.id.form_footer_button_send);
        assertEquals("Work performed is required.", ShadowToast.getTextOfLatestToast());
        field(orders, "Work performed").setText("Replaced the breaker");
        tap(orders, R.id.form_footer_button_send);
        // The completed status is checked by its label rather than by its number.
        deliver(() -> "Complete".equals(job(511).get("StatusLabel").getAsString())
                && holdsValue(job(511).get("StatusFieldValues"), "Replaced the breaker"));
        // The completed order leaves the list while the other order stays.
        waitFor(orders, () -> DeviceHost.visibleTexts(orders).contains("Harbor Logistics")
                && !DeviceHost.visibleTexts(orders).contains("Elm Street Dental"));
    }

    @Test
    public void anOrderPushShowsTheNewOrderAndViewOpensIt() throws Exception {
        signInAsDanaToTheMenu();
        // Idling the main looper for two seconds lets the menu's help dialog show before it is
        // dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowDialog.getLatestDialog().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)); // the menu's help, tapped away
        job(513).addProperty("AssignedUserId", 101); // the dispatcher assigns an order to Dana
        Bundle push = new Bundle();
        // The push carries only its type; the dialog must report exactly one new order, the one
        // just assigned.
        push.putString("pushType", "Order");
        Robolectric.setupService(PushListenerService.class).onMessageReceived(new RemoteMessage(push));
        // The dialog is found under the receiver's tag, and it must be of the order-push type, not
        // some other dialog.
        await(() -> main.getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG) instanceof OrderPushDialogFragment);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PushReceivedBroadcastReceiver.TAG);
        assertEquals("New orders: 1", ((TextView) dialog.getView().findViewById(R.id.order_push_label_new)).getText().toString());
        // View starts the order list, which must show the newly assigned order's customer and
        // detail text.
        tap(dialog.getView(), R.id.order_push_button_view);
        OrderActivity orders = follow(OrderActivity.class);
        waitFor(orders, () -> DeviceHost.visibleTexts(orders).containsAll(List.of("Riverside Library", "SC-1043")));
    }
}
