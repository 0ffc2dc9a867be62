/*
 * Checks three ways of picking a value from outside the form's own fields. The first is a
 * custom-list search answered by the server, the second a drop-down search filtered as the user
 * types, and the third the pages list that jumps to a page. The search tests type into the helper
 * and wait for the wanted row. They then tap it, resume the form, and wait until the field's
 * clickable text shows the choice. tapRow and lists find rows by their exact text anywhere in the
 * helper's view tree.
 */
package com.sollaren.customappbuilder.forms.fields;

import static com.sollaren.customappbuilder.DeviceHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.ui.activity.CustomListSearchActivity;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.ui.fragment.FormTocDialogFragment;

import org.junit.Test;

import java.time.Duration;

import app.resource.ids.ViewIds;

/** The search helpers (custom list from the server, long drop-down) and the pages list, each returning into the form. */
public class SearchFieldsTest extends FieldHelperCase {

    /** Taps the row of a helper's list that shows this text. */
    private static void tapRow(Activity helper, String text) {
        // A row is a clickable view that holds, at any depth, a TextView with exactly this text.
        // Matching the clickable ancestor makes the click reach the row's listener rather than a
        // label that has none.
        View row = find(helper.getWindow().getDecorView(), v -> v.hasOnClickListeners()
                && find(v, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString())) != null);
        assertNotNull(text + " is listed", row);
        row.performClick();
    }

    /**
     * True when any TextView in the helper's window shows exactly this text; used to wait for
     * search results.
     */
    private static boolean lists(Activity helper, String text) {
        return find(helper.getWindow().getDecorView(),
                t -> t instanceof TextView && text.equals(((TextView) t).getText().toString())) != null;
    }

    @Test
    public void partChosenFromTheServersCustomList() throws Exception {
        // Parts used is on the next page, and Part is only awaited after Parts used is tapped, so
        // each step waits for its own field.
        nextPage();
        await(() -> field("Parts used") != null);
        tap("Parts used");
        await(() -> field("Part") != null);

        tap("Part");
        CustomListSearchActivity search = openHelper(CustomListSearchActivity.class).get();
        ((EditText) search.findViewById(ViewIds.activityCustomListSearchField)).setText("harness");
        // the search waits 2 s for more typing before asking the server
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The server's answer arrives asynchronously, so the row is awaited rather than expected
        // at once.
        await(() -> lists(search, "Fall arrest harness"));
        tapRow(search, "Fall arrest harness");
        // The form activity is resumed by hand so it handles the helper's result before its field
        // is checked.
        formController.resume();
        await(() -> ((TextView) find(field("Part"), v -> v instanceof TextView && v.hasOnClickListeners()))
                .getText().toString().equals("Fall arrest harness"));
    }

    @Test
    public void regionChosenFromTheDropDownSearch() throws Exception {
        tap("Region");
        DropDownSearchActivity search = openHelper(DropDownSearchActivity.class).get();
        ((EditText) search.findViewById(ViewIds.activityDropDownSearch)).setText("south");
        // Both conditions are awaited: the match must appear and North, which lacks the typed
        // text, must be gone, which shows the list was filtered.
        await(() -> lists(search, "South West") && !lists(search, "North"));
        tapRow(search, "South West");
        formController.resume();
        await(() -> ((TextView) find(field("Region"), v -> v instanceof TextView && v.hasOnClickListeners()))
                .getText().toString().equals("South West"));
    }

    @Test
    public void pagesListOpensTheChosenPage() throws Exception {
        // The footer's pages button opens the table-of-contents dialog, which is then looked up by
        // its fragment tag.
        pager().getView().findViewById(R.id.form_footer_button_pages).performClick();
        await(() -> form.getSupportFragmentManager().findFragmentByTag(FormTocDialogFragment.FORM_TOC_DIALOG_FRAGMENT_TAG) != null);
        FormTocDialogFragment toc = (FormTocDialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag(FormTocDialogFragment.FORM_TOC_DIALOG_FRAGMENT_TAG);
        ListView pages = toc.getDialog().findViewById(R.id.form_toc_pages_list);
        int evidence = -1;
        // Each row's first TextView holds a page title, and the loop keeps the index of the row
        // reading Evidence.
        for (int i = 0; i < pages.getAdapter().getCount() - 1; i++) {
            View row = pages.getAdapter().getView(i, null, pages);
            if ("Evidence".equals(((TextView) find(row, v -> v instanceof TextView)).getText().toString())) {
                evidence = i;
            }
        }
        // The item click passes that row's position as both the position and the id, with no view.
        pages.performItemClick(null, evidence, evidence);
        await(() -> field("Site photos") != null);
        // After the jump the pager's current item must be 2, so Evidence is the third page.
        assertEquals(2, ((ViewPager) pager().getView().findViewById(R.id.form_viewpager)).getCurrentItem());
    }
}
