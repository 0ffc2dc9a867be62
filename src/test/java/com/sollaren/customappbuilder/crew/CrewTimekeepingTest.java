/*
 * Drives crew timekeeping through the UI, from sign-in to the server's shift records. In the main
 * test the crew leader adds two members by search and removes one. The leader then clocks two
 * members in, runs the transport job and waits for two open shifts on the server. Next one member
 * is clocked out through a form with hours, and the test checks the closed shift and the shift
 * still open. The second test signs in a non-leader and expects an error alert and a closing
 * screen. The helpers share the crew screen fields set by openCrewModule.
 */
package com.sollaren.customappbuilder.crew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.att.workforcemanager.R;
import com.google.gson.JsonObject;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.transport.TransportJob;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingActivity;
import com.sollaren.customappbuilder.ui.activity.CrewTimekeepingFormActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import cabserver.HeldWork;

/** Crew timekeeping from the menu's crew module: the crew leader's landing, add, remove, clock in and out. */
public class CrewTimekeepingTest extends SignInCase {

    /**
     * The controller is kept so the crew screen can be resumed after the clock-out form returns
     * its result.
     */
    private ActivityController<CrewTimekeepingActivity> crewScreen;
    private CrewTimekeepingActivity crew;

    @Test
    public void crewLeaderAddsRemovesAndClocksTheCrewInAndOut() throws Exception {
        signInAsDanaToTheMenu();
        openCrewModule();
        await(() -> DeviceHost.visibleTexts(crew).contains("Sam Ortiz"));

        // Each name is searched by its first three letters. The looper then advances two seconds
        // so work posted after typing can run before the result is tapped.
        for (String name : List.of("Lee Chen", "Kim Novak")) {
            assertTrue(shadowOf(crew).clickMenuItem(R.id.crew_timekeeping_landing_add_crew_member_menu_item));
            await(() -> crew.findViewById(R.id.crew_timekeeping_add_crew_member_search_field) != null);
            ((EditText) crew.findViewById(R.id.crew_timekeeping_add_crew_member_search_field)).setText(name.substring(0, 3));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            tap(crew, name);
            // The test waits for the landing list to return and show the new name before adding
            // the next member.
            await(() -> crew.findViewById(R.id.crew_timekeeping_landing_list) != null && DeviceHost.visibleTexts(crew).contains(name));
        }

        assertTrue(shadowOf(crew).clickMenuItem(R.id.crew_timekeeping_landing_remove_crew_member_menu_item));
        await(() -> crew.findViewById(R.id.crew_timekeeping_remove_crew_member_remove_menu_item) != null);
        // Remove is pressed once with nothing selected, which must show the select_crew_members
        // alert.
        crew.findViewById(R.id.crew_timekeeping_remove_crew_member_remove_menu_item).performClick();
        assertEquals(crew.getString(R.string.select_crew_members), dismissAlert());
        // The test selects the member and presses Remove again; the landing list must then show
        // the kept member and not the removed one.
        tap(crew, "Kim Novak");
        crew.findViewById(R.id.crew_timekeeping_remove_crew_member_remove_menu_item).performClick();
        await(() -> crew.findViewById(R.id.crew_timekeeping_landing_list) != null
                && DeviceHost.visibleTexts(crew).contains("Lee Chen") && !DeviceHost.visibleTexts(crew).contains("Kim Novak"));

        // This clocks in two members in one submission; awaitLanding then expects exactly two rows
        // starting with "Clocked in".
        updateStatus("Clock In", "Sam Ortiz", "Lee Chen");
        awaitLanding("Clocked in", 2);
        runJob(TransportJob.TAG);
        // The transport job sends the queued submission, and the server must then hold two open
        // shifts.
        await(() -> HeldWork.openShifts(server).size() == 2);
        // the crew's submission has left the device's queue before the next one (else the app refuses it as pending)
        await(() -> !DataAccess.getInstance().getCrewTimekeepingSubmissionsInProgress());

        updateStatus("Clock Out", "Lee Chen");
        // The clock-out opens a form started from the crew screen; its controller is taken so the
        // form can be torn down afterwards.
        ActivityController<CrewTimekeepingFormActivity> formScreen = openStarted(CrewTimekeepingFormActivity.class, crewScreen);
        CrewTimekeepingFormActivity form = formScreen.get();
        await(() -> form.findViewById(R.id.form_footer_button_send) != null && DeviceHost.visibleTexts(form).contains("Hours on site"));
        // The first EditText inside the form's pager is taken as the hours field.
        EditText hours = (EditText) DeviceHost.find(form.findViewById(R.id.form_viewpager), v -> v instanceof EditText);
        hours.setText("7");
        form.findViewById(R.id.form_footer_button_send).performClick();
        // Send finishes the form, so its result can then be read.
        assertTrue(form.isFinishing());
        // The form's result code and intent are handed back to the crew screen against the request
        // that started it, since the test delivers them itself.
        shadowOf(crew).receiveResult(shadowOf(crew).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        formScreen.pause().stop().destroy();
        crewScreen.resume();
        awaitLanding("Clocked out", 2);
        runJob(TransportJob.TAG);
        await(() -> HeldWork.closedShifts(server).size() == 1);

        // The first status of the only closed shift must carry the entered hours in its end field
        // values.
        JsonObject closed = HeldWork.closedShifts(server).get(0).getAsJsonArray("Statuses").get(0).getAsJsonObject();
        assertTrue(closed.toString(), closed.get("EndFieldValues").toString().contains("7"));
        // Only the member with id 102 stays clocked in, as a list of exactly one.
        assertEquals(List.of(102), List.copyOf(HeldWork.openShifts(server)));
        await(() -> !DataAccess.getInstance().getCrewTimekeepingSubmissionsInProgress());
    }

    @Test
    public void aUserWhoIsNoCrewLeaderSeesTheServersError() throws Exception {
        // The user signs in with a menu that includes the crew module but is not a crew leader.
        signInToTheMenu("kim@northwind.example", "Harbor#2026", "Crew Time");
        openCrewModule();
        // The alert text must be the not-crew-leader string, and the screen must finish after OK.
        assertEquals(crew.getString(R.string.crew_timekeeping_not_crew_leader), dismissAlert());
        assertTrue(crew.isFinishing());
    }

    private void openCrewModule() throws InterruptedException {
        tapModule("Crew Time");
        // No parent controller is passed here, since the crew screen is opened from the menu.
        crewScreen = openStarted(CrewTimekeepingActivity.class, null);
        crew = crewScreen.get();
    }

    /** Landing → Update status → the status → the members checked → Submit. */
    private void updateStatus(String status, String... members) throws InterruptedException {
        // The update-status item can appear after the landing loads, so the test waits for it
        // before clicking.
        await(() -> crew.findViewById(R.id.crew_timekeeping_landing_update_status_menu_item) != null);
        crew.findViewById(R.id.crew_timekeeping_landing_update_status_menu_item).performClick();
        tap(crew, status);
        // the person waits for the list's refresh to end (Submit is disabled meanwhile)
        await(() -> crew.findViewById(R.id.crew_timekeeping_crew_chooser_bottom_nav_bar) != null
                && ((com.google.android.material.bottomnavigation.BottomNavigationView) crew.findViewById(R.id.crew_timekeeping_crew_chooser_bottom_nav_bar))
                        .getMenu().findItem(R.id.crew_timekeeping_crew_chooser_submit_menu_item).isEnabled());
        // For each member, the test waits until the name is shown, then ticks the checkbox of
        // every row whose text matches exactly. A duplicated name would be ticked twice.
        for (String member : members) {
            await(() -> DeviceHost.visibleTexts(crew).contains(member) && crew.findViewById(R.id.crew_timekeeping_crew_chooser_list) != null);
            android.view.ViewGroup list = crew.findViewById(R.id.crew_timekeeping_crew_chooser_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.crew_timekeeping_crew_chooser_row_name);
                if (name != null && member.contentEquals(name.getText())) {
                    list.getChildAt(i).findViewById(R.id.crew_timekeeping_crew_chooser_row_checkbox).performClick();
                }
            }
        }
        // Submit is pressed once, after all the members are checked.
        crew.findViewById(R.id.crew_timekeeping_crew_chooser_submit_menu_item).performClick();
    }

    /** Waits for the landing list to show this many rows whose status begins so. */
    private void awaitLanding(String status, long rows) throws InterruptedException {
        // The row count must equal rows exactly; for example, a third "Clocked in" row fails a
        // wait for 2. A failure message lists the visible texts, and the wait gives up after 30 s.
        assertTrue(String.valueOf(DeviceHost.visibleTexts(crew)), DeviceHost.idleUntil(() -> crew.findViewById(R.id.crew_timekeeping_landing_list) != null
                && DeviceHost.visibleTexts(crew).stream().filter(t -> t.startsWith(status)).count() == rows, 30_000));
    }

    /** The message of the alert shown, after pressing its OK. */
    private String dismissAlert() throws InterruptedException {
        // The wait needs the latest dialog to be showing and to have its OK button.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(R.id.message)).getText().toString();
        alert.findViewById(R.id.buttonOK).performClick();
        // The looper is idled after OK so the dismissal takes effect before the check that the
        // dialog is closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        return message;
    }
}
