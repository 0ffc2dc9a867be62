/*
 * Encrypts a random file with encryptFile, which also deletes the plain file here. A second cipher
 * instance then reads it back three ways: into memory, through decryptData on the raw file bytes,
 * and through decryptFile to a new file. Data from encryptData with one bit flipped must fail with
 * GeneralSecurityException.
 */
package com.sollaren.customappbuilder.data.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Random;

import hoststubs.AndroidKeyStoreProvider;

/**
 * The app's files (images, audio, form HTML) are encrypted with the key in the key store: a file written through the
 * cipher stream reads back through every reader, in the same layout as encrypted data, and altered data is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptDecryptTest {

    @Test
    public void encryptedFilesReadBackAndAlteredDataIsRefused() throws Exception {
        // The cipher's key lives in the key store, so the provider is installed first.
        AndroidKeyStoreProvider.install();
        Context context = ApplicationProvider.getApplicationContext();
        byte[] image = new byte[3000];
        // A seeded Random gives the same 3000 bytes on every run.
        new Random(1).nextBytes(image);
        File plain = new File(context.getFilesDir(), "image.jpg");
        File sealed = new File(context.getFilesDir(), "image.enc");
        File opened = new File(context.getFilesDir(), "image.out");
        Files.write(plain.toPath(), image);

        EncryptDecryptFactory.create().encryptFile(plain.getPath(), sealed.getPath(), true);
        assertFalse(plain.exists());

        // A fresh instance does the reading, so decryption does not depend on the instance that
        // wrote the file.
        EncryptDecrypt reader = EncryptDecryptFactory.create();
        assertArrayEquals(image, reader.readEncryptedFileAsByteArray(sealed.getPath()));
        // decryptData accepts the file's raw bytes, so the file layout matches what encryptData
        // produces.
        assertArrayEquals(image, reader.decryptData(Files.readAllBytes(sealed.toPath())));
        reader.decryptFile(sealed.getPath(), opened.getPath(), false);
        assertArrayEquals(image, Files.readAllBytes(opened.toPath()));
        // The plain file was deleted, and reading it gives null rather than an exception.
        assertNull(reader.readEncryptedFileAsByteArray(plain.getPath()));

        byte[] altered = reader.encryptData(image);
        // Flipping the lowest bit of the last byte must make decryption fail.
        altered[altered.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> reader.decryptData(altered));
    }
}
