/*
 * Works a full shift on the Time Clock screen under a fixed Joda clock, then sends the end form.
 * It checks the closed shift on the server and in the screen's history list. Each tap happens at a
 * set minute after 08:00 today, so the stored times and the total are known in advance.
 */
package com.sollaren.customappbuilder.timekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.att.workforcemanager.R;
import com.google.gson.JsonElement;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.orders.ModuleCase;
import com.sollaren.customappbuilder.ui.activity.TimekeepingActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

import cabserver.HeldWork;

/** Timekeeping: a shift with a break and a lunch, closed with the end form, on the server and in the history. */
public class TimekeepingTest extends ModuleCase {

    @After
    public void realClock() {
        // Puts Joda's clock back on system time so a time fixed by tapAt does not carry into later
        // tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** At this time of the shift (minutes after clock-in), the user taps the button. */
    private void tapAt(TimekeepingActivity screen, long start, int minutes, int button) {
        // For example, minutes 120 gives start plus 7,200,000 ms; the long literal keeps the
        // multiply in long arithmetic.
        DateTimeUtils.setCurrentMillisFixed(start + minutes * 60_000L);
        // Idling the main looper one simulated second lets posted work run under the new time
        // before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(screen, button);
    }

    @Test
    public void aShiftWithBreakAndLunchIsClosedOnTheServerAndShownInTheHistory() throws Exception {
        signInAsDanaToTheMenu();
        long start = new DateTime().withTime(8, 0, 0, 0).getMillis();
        TimekeepingActivity clock = openModule("Time Clock", TimekeepingActivity.class);
        tapAt(clock, start, 0, R.id.timekeeping_button_clock);
        // The break runs from minute 120 to 135 and the lunch from 240 to 270; the same button
        // both starts and ends each.
        tapAt(clock, start, 120, R.id.timekeeping_button_break);
        tapAt(clock, start, 135, R.id.timekeeping_button_break);
        tapAt(clock, start, 240, R.id.timekeeping_button_lunch);
        tapAt(clock, start, 270, R.id.timekeeping_button_lunch);
        tapAt(clock, start, 485, R.id.timekeeping_button_clock);
        waitFor(clock, () -> clock.findViewById(R.id.form_footer_button_send) != null);
        field(clock, "Miles driven").setText("42");
        field(clock, "Notes").setText("Fuel stop on Marine Drive");
        tap(clock, R.id.form_footer_button_send);

        deliver(() -> HeldWork.closedShifts(server).size() == 1);
        StringBuilder statuses = new StringBuilder();
        for (JsonElement s : HeldWork.closedShifts(server).get(0).getAsJsonArray("Statuses")) {
            // Each status is written as its id and a space when it has an End, or as its id and
            // "(open) " when it lacks one, so any unclosed status changes the string checked
            // below.
            statuses.append(s.getAsJsonObject().get("StatusId")).append(s.getAsJsonObject().has("End") ? " " : "(open) ");
            if (s.getAsJsonObject().get("StatusId").getAsInt() == 1) {
                assertTrue(holdsValue(s.getAsJsonObject().get("EndFieldValues"), "Fuel stop on Marine Drive"));
            }
        }
        assertEquals("1 2 3 ", statuses.toString());

        assertTrue(shadowOf(clock).clickMenuItem(R.id.timekeeping_menu_list));
        // Clock-in at minute 0 and clock-out at 485 give 8:05, so the total counts the break and
        // lunch minutes too.
        waitFor(clock, () -> DeviceHost.visibleTexts(clock).contains("Total:  8:05"));
        ListView history = clock.findViewById(R.id.listview_timekeeping);
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        waitFor(clock, () -> DeviceHost.visibleTexts(clock).containsAll(
                List.of("Clock In", "Start Break", "End Break", "Start Lunch", "End Lunch", "Clock Out")));
    }
}
