package com.sollaren.customappbuilder.forms.fields;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.NfcScan;
import com.sollaren.customappbuilder.signin.SignInCase;
import com.sollaren.customappbuilder.ui.activity.NfcActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/** The NFC reader, started by intent as a caller would (no field opens it): a text tag held to the device comes back as its result. */
public class NfcScanTest extends SignInCase {

    @Test
    public void textTagReadComesBackAsTheResult() throws Exception {
        // a device with NFC; the reader's beeps are known to its media player
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        signInAsDanaToTheMenu();
        ActivityController<NfcActivity> reader = Robolectric.buildActivity(NfcActivity.class, new Intent(main, NfcActivity.class)).setup();

        // the device reads a tag holding one text record and hands it to the screen in front
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "PUMP-17"));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[] {4, 17, 34, 51}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L);
        reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message}));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Activity.RESULT_OK, shadowOf(reader.get()).getResultCode());
        NfcScan[] scans = BaseModel.getGson().fromJson(
                shadowOf(reader.get()).getResultIntent().getStringExtra(NfcActivity.NFC_SCANS), NfcScan[].class);
        assertEquals(1, scans.length);
        assertEquals("PUMP-17", scans[0].getPayload());
    }
}
