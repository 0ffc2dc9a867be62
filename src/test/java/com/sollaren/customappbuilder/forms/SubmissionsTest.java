package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.activity.FormPreviewActivity;
import com.sollaren.customappbuilder.ui.activity.SubmissionHistoryActivity;

import org.junit.Test;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Submissions and history: a sent form shows as Completed in the module's submissions and the menu's history, with its preview. */
public class SubmissionsTest extends FormCase {

    @Test
    public void sentFormShowsCompletedWithItsPreview() throws Exception {
        openNewForm();
        enter("Site name", "Pier 9");
        submit();

        tap("Site Inspection");
        open(FormOptionsActivity.class);
        tap("Submissions");
        tap("Completed");
        tapRow(R.id.form_submissions_listview, 1);
        assertTrue(preview().contains("<div class='field caption'>Site name</div><div class='field value'>Pier 9</div>"));
        top().onBackPressed();
        closed();
        top().onBackPressed();
        top().onBackPressed();
        closed();

        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_submission_history));
        open(SubmissionHistoryActivity.class);
        tap("Completed");
        tapRow(R.id.listview_submission_history, 1);
        assertTrue(preview().contains("Pier 9"));
    }

    /** The preview screen that opens, and the page its web view shows (the form's decrypted HTML file). */
    private String preview() throws Exception {
        WebView page = open(FormPreviewActivity.class).findViewById(R.id.form_webview);
        return new String(Files.readAllBytes(Paths.get(URI.create(shadowOf(page).getLastLoadedUrl()))), "UTF-8");
    }
}
