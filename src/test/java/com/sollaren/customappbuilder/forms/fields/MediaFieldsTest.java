package com.sollaren.customappbuilder.forms.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.activity.SignatureActivity;

import org.junit.Test;

/** The signature, camera with image annotation, and audio helpers, each returning into its field on the Evidence page. */
public class MediaFieldsTest extends FieldHelperCase {

    private View thumbnail(String caption) {
        return find(field(caption), v -> v.getTag() instanceof BinaryTag);
    }

    @Test
    public void signatureFromThePadShowsInItsField() throws Exception {
        nextPage();
        nextPage();
        await(() -> field("Inspector signature") != null);

        tap("Inspector signature");
        SignatureActivity pad = openHelper(SignatureActivity.class).get();
        pad.findViewById(R.id.signature_button_save).performClick();
        assertEquals("an empty pad returns nothing", Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        returnToForm(pad);
        assertNull(thumbnail("Inspector signature"));

        tap("Inspector signature");
        pad = openHelper(SignatureActivity.class).get();
        View surface = pad.findViewById(R.id.signature_container);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 60, 0));
        pad.findViewById(R.id.signature_button_save).performClick();
        returnToForm(pad);
        View signature = thumbnail("Inspector signature");
        assertNotNull(signature);
        assertTrue("the saved signature's picture is shown", !((BinaryTag) signature.getTag()).isNotFound());
    }
}
