/*
 * Lets the user draw a signature and hands it back to the activity that launched this screen. Save
 * stores the drawn bitmap through Utilities.saveSignature under the form folder given in the
 * launch intent. If that returns an id, it is added to the launch intent, which goes back with
 * RESULT_OK. Every Save press and Cancel press closes the screen. When nothing was drawn, saving
 * throws, or no id comes back, no result is set, so the caller gets Android's default
 * RESULT_CANCELED. Clear only wipes the drawing surface.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.view.SignatureView;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureActivity extends BaseFragmentActivity implements ISaveWork {
    private static final Logger Log = LoggerFactory.getLogger(SignatureActivity.class);

    @Override
    public boolean canSaveWork() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signature);
        Intent intent = getIntent();
        // May be null if the caller omitted the extra; it is passed to saveSignature unchanged.
        final String formFolder = intent.getStringExtra("formFolder");
        final BinaryTag binaryTag = (BinaryTag)intent.getSerializableExtra("it");

        final SignatureView signatureView = (SignatureView) findViewById(R.id.signature_container);

        TextView saveButton = (TextView) findViewById(R.id.signature_button_save);
        TextView clearButton = (TextView) findViewById(R.id.signature_button_clear);
        TextView cancelButton = (TextView) findViewById(R.id.signature_button_cancel);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty canvas skips saving and falls through to finish, so the caller gets no
                // result.
                if(signatureView.hasSignature()){
                    Log.debug("Saving signature");
                    Bitmap signature = signatureView.getImage();

                    try {
                        String uuid = Utilities.saveSignature(SignatureActivity.this, signature, formFolder);
                        if (uuid != null) {

                            // Reuses the launching intent as the result, so the caller receives
                            // its own extras back together with the new "id".
                            Intent intent = getIntent();
                            intent.putExtra("id", uuid);
                            setResult(RESULT_OK, intent);
                        }
                    } catch (IllegalStateException | IllegalArgumentException | GeneralSecurityException | IOException e) {
                        Log.error("Error saving signature", e);
                    }
                }

                finish();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signatureView.clearSignature();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


    }
}
