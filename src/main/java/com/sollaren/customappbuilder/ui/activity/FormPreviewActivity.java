/*
 * Shows a read-only preview of a submitted form or timekeeping event in a WebView. The id and
 * TIMEKEEPING_FORM extras choose where the preview comes from, and an empty preview shows a toast
 * and finishes. A preview value ending in .html names an encrypted file, which is decrypted into a
 * temporary file and loaded by file URL. Any other value is inline HTML, loaded directly as base64
 * data. onDestroy releases the WebView and deletes the temporary file.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.SubmissionHistoryItem;
import com.sollaren.customappbuilder.models.TimekeepingEvent;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

public class FormPreviewActivity extends BaseActionBarActivity {
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String TIMEKEEPING_FORM = "timekeeping_form";
    /**
     * The name is fixed, so each preview reuses and overwrites the same decrypted file.
     */
    private static final String TEMP_DECRYPTED_FORM_FILE_NAME = "temp_decrypted_form.html";
    private WebView webView;
    private File decryptedFile;

    /**
     * Adds the prefix once: "form.html" becomes "encrypted_form.html", and an already prefixed
     * name is unchanged.
     */
    private String fixHtmlEncryptionPrefix(String formName) {
        if(!formName.startsWith("encrypted_")) {
            formName = "encrypted_" + formName;
        }

        return formName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_preview);

        Utilities.setTheme(this);

        String html = null;
        Intent intent = getIntent();
        // Defaults to -1 when no id extra is given.
        long id = intent.getLongExtra(ID, -1);
        String formName = intent.getStringExtra(NAME);
        boolean timekeepingForm = intent.getBooleanExtra(TIMEKEEPING_FORM, false);

        // The flag picks the source: submission history by default, timekeeping events when true.
        // In either case a missing record or empty preview leaves html null.
        if(!timekeepingForm) {
            SubmissionHistoryItem submissionHistoryItem = DataAccess.getInstance().getFormSubmissionHistoryItemById(id);
            if(submissionHistoryItem != null && !TextUtils.isEmpty(submissionHistoryItem.getPreviewData())) {
                html = submissionHistoryItem.getPreviewData();
            }
        } else {
            TimekeepingEvent timekeepingEvent = DataAccess.getInstance().getTimekeepingEvent(id);
            if (timekeepingEvent != null && timekeepingEvent.getHasFormPreview()) {
                html = timekeepingEvent.getFormPreview();
            }
        }

        // A null or empty html shows no_preview and returns before any WebView setup.
        if(!TextUtils.isEmpty(html)) {
            Utilities.setTitle(this, formName);
        }
        else {
            Toast.makeText(this, R.string.no_preview, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.form_webview);

        WebSettings settings = webView.getSettings();
        // File access is needed to load the decrypted file by file URL.
        settings.setAllowFileAccess(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(false);
        settings.setBuiltInZoomControls(false);

        // A value ending in .html names an encrypted file in the form HTML directory; any other
        // value is treated as the markup itself.
        if(html.endsWith(".html")) {
            html = fixHtmlEncryptionPrefix(html);
            File htmlDir = Utilities.getFormHtmlPath(this);
            File encryptedFile = new File(htmlDir, html);

            if(encryptedFile.exists()) {
                decryptedFile = new File(htmlDir, TEMP_DECRYPTED_FORM_FILE_NAME);

                try {
                    // Decrypts into the temporary file that onDestroy deletes.
                    EncryptDecryptFactory.create().decryptFile(encryptedFile.getAbsolutePath(), decryptedFile.getAbsolutePath(), false);
                }
                catch(GeneralSecurityException | IOException e) {
                    Toast.makeText(FormPreviewActivity.this, R.string.form_preview_error, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Formatted with Locale.US so the URL text does not depend on the device locale.
                webView.loadUrl(String.format(Locale.US, "file://%s", decryptedFile.getAbsoluteFile()));
            }
            else {
                Toast.makeText(FormPreviewActivity.this, R.string.no_preview, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        else {
            // Base64 keeps characters such as '#' and '%' in the markup from being read as URL
            // syntax by loadData.
            String encodedHtml = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
            webView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView stays null when onCreate returned early.
        if(webView != null) {
            webView.destroy();
        }

        // Delete the decrypted file if necessary
        if(decryptedFile != null && decryptedFile.exists()) {
            // decryptedFile is set as soon as an encrypted file is found, so a file left by a
            // failed decryption is also removed if it exists.
            decryptedFile.delete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
        };

        return super.onOptionsItemSelected(item);
    }
}
