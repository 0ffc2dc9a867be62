/*
 * A read-only text view that acts as a drop-down: clicking it opens DropDownSearchActivity with
 * the field caption and its key-value lookup list, both encrypted, and listens for the result
 * through a local broadcast. When the broadcast arrives and the search was not closed, the chosen
 * value becomes the text and the chosen key goes to the optional listener. The receiver is
 * registered at each launch and unregisters itself after handling a matching broadcast.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.activity.DropDownSearchActivity;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomDropDown extends TextView {

    private static final Logger Log = LoggerFactory.getLogger(CustomDropDown.class);

    private MapItemSelectedListener mapItemSelectedListener;

    /**
     * Broadcasts whose action does not validate are ignored, and the receiver then stays
     * registered.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.DROP_DOWN_BROADCAST", null)) {
                return;
            }
            // check if search closed else proceed
            if (!DropDownSearchActivity.isSearchClosed(intent)) {
                // The text shows the selected value, while the listener gets the selected key.
                setText(DropDownSearchActivity.getSelectedValue(intent));
                if (mapItemSelectedListener != null) {
                    mapItemSelectedListener.onMapItemSelected(CustomDropDown.this, DropDownSearchActivity.getSelectedKey(intent));
                }
            }
            // Runs for both a selection and a closed search, so each launch handles one result.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    };

    public CustomDropDown(Context context) {
        super(context);
    }

    /**
     * Styles the view as a bordered box with an arrow icon and 10dp padding, and wires the click
     * only when there are lookup values to choose from.
     */
    public CustomDropDown(final Context context, FormField formField) {
        super(context);
        int borderResId = R.drawable.edit_text_box;
        setBackgroundResource(R.drawable.edit_text_box);
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edittext_arrow, 0);
        LinearLayout.LayoutParams best = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        best.gravity = Gravity.CENTER_VERTICAL;
        this.setLayoutParams(best);
        int padding = Utilities.convertDpToPixels(10, getContext());
        this.setCompoundDrawablePadding(padding);
        this.setPadding(padding, padding, padding, padding);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.form_text_size_fields));
        this.setTextColor(context.getResources().getColor(R.color.black_90));

        // On devices without touch the view is made focusable and clickable and gets a border that
        // reacts to focus.
        if (!Utilities.isTouchAvailable(context)) {
            setFocusable(true);
            setClickable(true);
            borderResId = R.drawable.selector_feature_phone_button_border;
        }
        setBackgroundResource(borderResId);
        // The search screen opens only from an AppCompatActivity context and only when lookup
        // values exist; otherwise clicks do nothing.
        if (context != null && context instanceof AppCompatActivity) {
            Map<String, String> lookupData = formField.getLookupValues();
            if (lookupData != null) {
                setOnClickListener(view -> showDropDownSearchScreen(context, formField));
            }
        }
        this.setTag(formField.getIndex());
    }

    /**
     * Returns the Base64 ciphertext of source, or "" when encryption gives an empty result or
     * throws one of the listed exceptions; failures are logged, not rethrown.
     */
    private String encryptString(String source, EncryptDecrypt encryptDecrypt) {
        String encryptedString = "";
        try {
            encryptedString = encryptDecrypt.encryptToBase64String(source);
            if (TextUtils.isEmpty(encryptedString)) {
                Log.error("encryptString(): Encrypted data is empty");
                return "";
            }
        } catch ( IllegalArgumentException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | InvalidAlgorithmParameterException
                | InvalidKeyException
                | KeyStoreException
                | CertificateException
                | IOException
                | NoSuchProviderException
                | UnrecoverableEntryException
                | BadPaddingException
                | IllegalBlockSizeException e) {
            Log.error("encryptString(): ", e);
            return "";
        }
        return encryptedString;
    }

    /**
     * One EncryptDecrypt instance encrypts both extras before the activity starts.
     */
    private void showDropDownSearchScreen(final Context context, FormField formField) {
        Intent intent = new Intent(context, DropDownSearchActivity.class);
        EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
        intent.putExtra("title", encryptString(formField.getCaption(), encryptDecrypt));
        StringBuilder searchData = new StringBuilder();
        // Each entry is written as key=value followed by a comma, with only the value URI-encoded;
        // for example a value "Red, dark" under key "1" gives "1=Red%2C%20dark,", so commas and
        // equals signs in values cannot break the list.
        for (Map.Entry<String, String> entry : formField.getLookupValues().entrySet()) {
            searchData.append(entry.getKey()).append("=")
                    .append(Uri.encode(entry.getValue())).append(',');
        }
        intent.putExtra("data", encryptString(searchData.toString(), encryptDecrypt));
        context.startActivity(intent);
        // Register the broadcast handler
        IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.DROP_DOWN_BROADCAST");
        // The receiver is registered right after the start request, so the result broadcast can
        // reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    /**
     * A null listener is allowed; the receiver then only updates the text.
     */
    public void setMapItemSelectedListener(MapItemSelectedListener mapItemSelectedListener) {
        this.mapItemSelectedListener = mapItemSelectedListener;
    }
}
