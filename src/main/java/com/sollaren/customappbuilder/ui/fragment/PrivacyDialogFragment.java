/*
 * Modal dialog that shows the privacy text from a raw resource. The resource is read into a
 * string, parsed as HTML and placed in a `TextView`, with plain web URLs turned into links. The OK
 * button only dismisses the dialog.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.att.workforcemanager.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivacyDialogFragment extends BaseDialogFragment {
    public static final String PRIVACY_DIALOG_FRAGMENT_TAG =
            "com.sollaren.customappbuilder.ui.fragment.PrivacyDialogFragment";
    private static final Logger Log = LoggerFactory.getLogger(PrivacyDialogFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_fragment_privacy, container, false);

        // Has to run before the window content is installed, which is still true during
        // `onCreateView`.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button okButton = (Button) view.findViewById(R.id.privacy_button_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // `readTextFile` reads the whole resource and closes the stream, so nothing else is left
        // to close here.
        InputStream is = getResources().openRawResource(R.raw.privacy);
        Spanned spanned = Html.fromHtml(readTextFile(is));

        TextView content = (TextView) view.findViewById(R.id.privacy_content);
        content.setText(spanned);
        // Runs after `setText`, so plain web URLs in the displayed text also become links.
        Linkify.addLinks(content, Linkify.WEB_URLS);
        return view;
    }

    /**
     * Copies the stream in 1024-byte chunks until `read` returns -1. An `IOException` is logged,
     * and the method returns whatever was read before it. Both streams are closed in `finally`.
     */
    public String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.error("Error occurred: ", e);
        } finally {
            try {
                outputStream.close();
                inputStream.close();
            } catch (IOException e) {
                Log.error("Error occurred: ", e);
            }
        }
        // Decodes the bytes with the platform default charset.
        return outputStream.toString();
    }
}
