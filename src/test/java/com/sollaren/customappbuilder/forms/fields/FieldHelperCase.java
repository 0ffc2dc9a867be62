package com.sollaren.customappbuilder.forms.fields;

import static com.sollaren.customappbuilder.DeviceHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.DeviceHost;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.fragment.FormPagerFragment;
import com.sollaren.customappbuilder.ui.view.FieldView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;


/** Dana opens a new Site Inspection form from her menu; the field helpers open from its fields. */
public abstract class FieldHelperCase extends SignInCase {

    protected ActivityController<FormActivity> formController;
    protected FormActivity form;
    private Intent request;

    @Before
    public void openNewSiteInspection() throws Exception {
        // the person allowed the camera and the microphone; the device knows the app's beeps
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        signInAsDanaToTheMenu();
        tapModule("Site Inspection");
        FormOptionsActivity options = open(FormOptionsActivity.class).get();
        await(() -> options.findViewById(R.id.form_options_new_textview) != null);
        options.findViewById(R.id.form_options_new_textview).performClick();
        formController = open(FormActivity.class);
        form = formController.get();
        await(() -> pager() != null && field("Site name") != null);
    }

    /** Opens the next screen the app started, which must be of this class. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) throws InterruptedException {
        Intent next = DeviceHost.awaitNextStartedActivity(app, 30_000);
        assertNotNull("a next screen is opened", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The screen the form asked for over itself (the form is paused meanwhile). */
    protected Intent requested() throws InterruptedException {
        request = DeviceHost.awaitNextStartedActivity(app, 30_000);
        assertNotNull("the form opens a helper", request);
        formController.pause();
        return request;
    }

    /** Opens the helper screen of this class that the form started over itself. */
    protected <T extends Activity> ActivityController<T> openHelper(Class<T> type) throws InterruptedException {
        assertEquals(type.getName(), requested().getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup();
    }

    /** The finished helper's result goes back to the form. */
    protected void returnToForm(Activity helper) {
        assertTrue("the helper closed", helper.isFinishing());
        returnToForm(shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
    }

    /** The helper's answer goes back to the form, which comes to the front again. */
    protected void returnToForm(int resultCode, Intent data) {
        shadowOf(form).receiveResult(request, resultCode, data);
        formController.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form's field with this caption, on a page the form shows. */
    protected FieldView field(String caption) {
        return (FieldView) find(form.getWindow().getDecorView(),
                v -> v instanceof FieldView && ((FieldView) v).getFormField() != null
                        && caption.equals(((FieldView) v).getFormField().getCaption()));
    }

    /** Taps the field's button (or its drop-down). */
    protected void tap(String caption) {
        FieldView field = field(caption);
        assertNotNull(caption + " is shown", field);
        find(field, View::hasOnClickListeners).performClick();
    }

    /** Taps the form's next-page arrow. */
    protected void nextPage() {
        pager().getView().findViewById(R.id.form_footer_button_next).performClick();
    }

    /** Pages on twice, to the Evidence page. */
    protected void toEvidencePage() throws InterruptedException {
        nextPage();
        nextPage();
        await(() -> field("Site photos") != null);
    }


    protected FormPagerFragment pager() {
        return form.getFormPagerFragment();
    }
}
