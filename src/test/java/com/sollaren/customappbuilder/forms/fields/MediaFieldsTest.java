/*
 * Drives the Evidence page's three media fields through their helper screens and checks what each
 * one leaves in the form. Each test taps a field to open its helper, acts in the helper as a user
 * or the device would, then returns to the form and looks for the result. Images show up as a view
 * tagged with a BinaryTag; the photo note and the recording's duration show up as text on the
 * form. The signature test also checks that saving an empty pad gives a cancelled result and
 * leaves no thumbnail.
 */
package com.sollaren.customappbuilder.forms.fields;

import static com.sollaren.customappbuilder.DeviceHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.activity.AudioActivity;
import com.sollaren.customappbuilder.ui.activity.EditImageActivity;
import com.sollaren.customappbuilder.ui.activity.SignatureActivity;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javax.imageio.ImageIO;

/** The signature, camera with image annotation, and audio helpers, each returning into its field on the Evidence page. */
public class MediaFieldsTest extends FieldHelperCase {

    /**
     * Looks under the named field for a view whose tag is a BinaryTag; the tests read a null
     * result as the field showing no picture.
     */
    private View thumbnail(String caption) {
        return find(field(caption), v -> v.getTag() instanceof BinaryTag);
    }

    @Test
    public void signatureFromThePadShowsInItsField() throws Exception {
        toEvidencePage();
        tap("Inspector signature");
        SignatureActivity pad = openHelper(SignatureActivity.class).get();
        pad.findViewById(R.id.signature_button_save).performClick();
        // Saving before any stroke is drawn must end the pad with RESULT_CANCELED, and the field
        // must still have no thumbnail afterwards.
        assertEquals("an empty pad returns nothing", Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        returnToForm(pad);
        assertNull(thumbnail("Inspector signature"));

        tap("Inspector signature");
        pad = openHelper(SignatureActivity.class).get();
        View surface = pad.findViewById(R.id.signature_container);
        // One stroke shares a single downTime t: down at (20,40), a move to (120,60) 50 ms later,
        // and up at the same point at 100 ms, so the pad sees a single gesture with real length.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 60, 0));
        pad.findViewById(R.id.signature_button_save).performClick();
        returnToForm(pad);
        View signature = thumbnail("Inspector signature");
        assertNotNull(signature);
        // The tag must not report isNotFound, so the field shows a picture and not just an empty
        // tagged view.
        assertTrue("the saved signature's picture is shown", !((BinaryTag) signature.getTag()).isNotFound());
    }

    @Test
    public void cameraPhotoShowsAndIsAnnotatedWithANote() throws Exception {
        toEvidencePage();
        tap("Site photos");
        // The photo field asks for an outside camera app with an image-capture intent, and its
        // EXTRA_OUTPUT Uri is where the photo has to be written.
        Intent capture = requested();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its JPEG behind the given address
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Writes a 64x48 all-black RGB JPEG to that Uri before RESULT_OK is reported, so the
            // form finds a real file when it handles the result.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        returnToForm(Activity.RESULT_OK, null);
        View photo = thumbnail("Site photos");
        assertNotNull(photo);
        assertTrue("the photo's picture is shown", !((BinaryTag) photo.getTag()).isNotFound());

        // Clicking the thumbnail opens the image editor on that photo.
        photo.performClick();
        EditImageActivity editor = openHelper(EditImageActivity.class).get();
        // The note button is pressed twice, once to start a note and once after the text is set;
        // only after the second press must the editor's result be RESULT_OK.
        editor.findViewById(R.id.edit_button_note).performClick();
        ((EditText) editor.findViewById(R.id.edit_text_container)).setText("Crack by the north stairs");
        editor.findViewById(R.id.edit_button_note).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnToForm(editor);
        // The note text being visible on the form shows that the editor's result was applied back
        // to the field.
        assertTrue(DeviceHost.visibleTexts(form).contains("Crack by the north stairs"));
    }

    @Test
    public void voiceNoteRecordedShowsItsDuration() throws Exception {
        toEvidencePage();
        tap("Voice note");
        AudioActivity audio = openHelper(AudioActivity.class).get();
        // The action button starts recording; a second press after the clock has moved stops it.
        audio.findViewById(R.id.audio_button_action).performClick();
        // the microphone fills the recording for 5 seconds
        Files.write(Paths.get(audio.getIntent().getStringExtra(AudioActivity.AUDIO_FILE_NAME)), new byte[4000]);
        // The 4000 bytes written to the file named in the AUDIO_FILE_NAME extra give the recording
        // content, and advancing the looper 5 s is the time that later shows as Duration: 00:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        audio.findViewById(R.id.audio_button_action).performClick();
        // Save comes after the stop press, and the result is then read back into the form.
        audio.findViewById(R.id.audio_button_save).performClick();
        returnToForm(audio);
        assertTrue(DeviceHost.visibleTexts(form).contains("Duration: 00:05"));
    }
}
