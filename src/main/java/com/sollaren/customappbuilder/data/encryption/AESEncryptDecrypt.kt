package com.sollaren.customappbuilder.data.encryption

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.sollaren.customappbuilder.utilities.toByteArray
import com.sollaren.customappbuilder.utilities.toInt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM encryption backed by a key kept in the Android key store.
 */
class AESEncryptDecrypt : EncryptDecrypt {
    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AES_KEY_SIZE = 256
        private const val AUTH_TAG_LENGTH = 128
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        /**
         * Kept in the companion object, so every instance shares one alias. Setting it on one
         * instance changes it for all. Reading it before setDefaultKeyAlias throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var defaultKeyAlias: String
        /**
         * The lock is shared across instances, so two instances asking for a missing alias still
         * generate only one key.
         */
        private val secretKeySyncObj: Any = Any()
    }

    /**
     * The Android key store must be loaded before use. It takes no password, so null is passed.
     */
    private fun getKeyStore(type: String) = KeyStore.getInstance(type).also { it.load(null) }

    /**
     * Returns the key stored under alias, creating a 256-bit AES/GCM key in the key store the
     * first time. An empty alias is rejected.
     */
    private fun getSecretKey(alias: String): SecretKey {
        if(alias.isEmpty()) {
            throw IllegalArgumentException("Default key alias not specified")
        }
        val keyStore = getKeyStore(ANDROID_KEY_STORE)
        if (!keyStore.containsAlias(alias)) {
            // Checked again under the lock so only one thread generates the key
            return synchronized(secretKeySyncObj) {
                if(keyStore.containsAlias(alias)) {
                    val secretKeyEntry = keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
                    return secretKeyEntry.secretKey
                }
                // The key is created inside the key store. setRandomizedEncryptionRequired(true)
                // makes encryption use a fresh IV the provider picks.
                val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
                keyGen.init(
                    KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(AES_KEY_SIZE)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .apply { if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { setUnlockedDeviceRequired(false) } }
                        .build())
                return keyGen.generateKey()
            }
        } else {
            return (keyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
        }
    }

    /**
     * Decrypt needs the IV read from the stored data. Encrypt gets no IV, so the provider picks
     * one, which is read back through cipher.iv.
     */
    private fun getCipher(mode: Int, iv: ByteArray?, key: SecretKey): Cipher {
        return Cipher
            .getInstance(TRANSFORMATION).also {
                when(mode) {
                    Cipher.DECRYPT_MODE -> {
                        if (iv == null) {
                            throw IllegalArgumentException("IV must be specified for decrypt mode")
                        }
                        // The 128-bit tag length must match the tag appended when the data was
                        // encrypted.
                        it.init(mode, key, GCMParameterSpec(AUTH_TAG_LENGTH, iv))
                    }
                    Cipher.ENCRYPT_MODE -> {
                        it.init(mode, key)
                    }
                    else -> {
                        throw IllegalArgumentException("Mode must be encrypt or decrypt")
                    }
                }
            }
    }

    /**
     * keySize is in bits, e.g. 256 gives 32 random bytes and 0 gives an empty array. Uses
     * SecureRandom only; the key store is not involved.
     */
    override fun generateRandomKey(keySize: Int): ByteArray {
        if (keySize % 8 > 0)
            throw IllegalArgumentException("Value must be a multiple of 8")
        return ByteArray(keySize/8).also { SecureRandom().nextBytes(it) }
    }

    /**
     * Output is a 4-byte IV length, the IV, then cipher text plus tag. For example, a 12-byte IV
     * and 5 bytes of input give 4 + 12 + 5 + 16 = 37 bytes.
     */
    override fun encryptData(data: ByteArray): ByteArray {
        val cipher = getCipher(Cipher.ENCRYPT_MODE, null, getSecretKey(defaultKeyAlias))
        //Returns cipher text with GCM auth tag appended.
        val cipherText = cipher.doFinal(data)
        // Read from the same cipher that encrypted, since each encryption gets its own IV.
        val iv = cipher.iv
        val ivLengthAsByteArray = ByteArray(4).also {
            // Big-endian int; the IV length fits in the last byte
            it[3] = iv.size.toByte()
        }
        return ByteBuffer
            //The preceeding 4 bytes represent the length of the initialization vector
            .allocate(ivLengthAsByteArray.size + iv.size + cipherText.size)
            //We could store the IV length in 1 byte, but if there
            //are other uses for this routine that would be a problem.
            //Plus there's no need to create a custom format...
            .put(ivLengthAsByteArray)
            //The next however many bytes represent the initialization vector
            .put(iv)
            //The rest is the cipher text (includes auth tag at end)
            .put(cipherText)
            .array()
    }

    /**
     * A missing source file is silently skipped. The output file uses the same layout as
     * encryptData, because getCipherOutputStream writes the header first.
     */
    override fun encryptFile(srcFileName: String, dstFileName: String, deleteSource: Boolean) {
        val srcFile = File(srcFileName)
        if (srcFile.exists()) {
            FileInputStream(srcFile).use { inputStream ->
                //Holds plain data as we read it and encrypt it.
                val buffer = ByteArray(1024)
                var bytesRead: Int = 0
                // Closing the cipher stream finishes encryption, which writes the final bytes and
                // the auth tag.
                getCipherOutputStream(FileOutputStream(dstFileName)).use {
                   while(inputStream.read(buffer).also { numBytesRead -> bytesRead = numBytesRead } != -1) {
                       it.write(buffer, 0, bytesRead)
                   }
                }
            }
            //This needs to be at the end after the streams are closed so the file isn't locked
            if(deleteSource) {
                srcFile.delete()
            }
        }
    }

    override fun encryptToBase64String(data: String): String {
        // NO_WRAP keeps the result on one line; decryptFromBase64String decodes with the same
        // flag.
        return Base64.encodeToString(data.toByteArray().let { encryptData(it) }, Base64.NO_WRAP)
    }

    /**
     * Expects the layout written by encryptData. Input shorter than 4 bytes throws
     * BufferUnderflowException. Wrong key or altered data fails in doFinal.
     */
    override fun decryptData(encryptedData: ByteArray): ByteArray {
        // first 4 bytes hold the iv length
        val buffer = ByteBuffer.wrap(encryptedData)
        // ByteBuffer reads big-endian by default, matching the header written by encryptData; 00
        // 00 00 0C gives 12.
        val ivLength = // derive integer
            buffer.int
        //"short-circuit" evaluation will handle in order
        if(ivLength < 12 || ivLength >= 16){
            throw IllegalArgumentException("Invalid IV length")
        }
        // init IV ByteArray
        val ivBytes = ByteArray(ivLength)
        // copy IV ByteArray from source
        buffer.get(ivBytes)
        // the rest is the cipher text
        val cipherText = ByteArray(buffer.remaining())
        // copy cipher text
        buffer.get(cipherText)
        //decrypt
        return getCipher(Cipher.DECRYPT_MODE, ivBytes,
            getSecretKey(defaultKeyAlias)).doFinal(cipherText)
    }

    override fun decryptFile(
        srcFileName: String,
        dstFileName: String,
        deleteSource: Boolean
    ) {
        val srcFile = File(srcFileName)
        if (srcFile.exists()) {
            // The header is read before the output file is opened, so a bad IV length throws
            // before dstFileName is created.
            getCipherInputStream(srcFile).use { inputStream ->
                //Holds decrypted data as we read it
                val buffer = ByteArray(1024)
                var bytesRead = 0
                FileOutputStream(dstFileName).use { outputStream ->
                    while (inputStream.read(buffer).also { numBytesRead -> bytesRead = numBytesRead } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            //This needs to be at the end after the streams are closed so the file isn't locked
            if(deleteSource) {
                srcFile.delete()
            }
        }
    }

    override fun decryptFromBase64String(data: String): String {
        // Kotlin's String(ByteArray) decodes as UTF-8.
        return String(Base64
                .decode(data, Base64.NO_WRAP)
                .let { decryptData(it) })
    }

    /**
     * Consumes the IV length and IV from inputStream, so the returned stream starts at the cipher
     * text. toInt must read the byte order that toByteArray writes in getCipherOutputStream.
     */
    override fun getCipherInputStream(inputStream: InputStream): CipherInputStream {
        //First 4 bytes represent the length of the iv
        val ivLength = ByteArray(4).also { inputStream.read(it) }.toInt()
        //"short-circuit" evaluation will check in order
        if(ivLength < 12 || ivLength >= 16) {
            throw IllegalArgumentException("Invalid IV length")
        }
        val iv = ByteArray(ivLength).also { inputStream.read(it) }
        return CipherInputStream(
            inputStream,
            getCipher(Cipher.DECRYPT_MODE, iv, getSecretKey(defaultKeyAlias))
        )
    }

    /**
     * The header goes out unencrypted before wrapping. The caller must close the returned stream,
     * or the tag is never written.
     */
    override fun getCipherOutputStream(outputStream: OutputStream): CipherOutputStream {
        val secretKey = getSecretKey(defaultKeyAlias)
        val cipher = getCipher(Cipher.ENCRYPT_MODE, null, secretKey)
        //Write this as the first 4 bytes
        outputStream.write(cipher.iv.size.toByteArray())
        //Write the iv as the next however many bytes are represented
        //by the iv size
        outputStream.write(cipher.iv)
        //The rest is the file data that will be encrypted
        return CipherOutputStream(outputStream, cipher)
    }

    /**
     * The whole decrypted file is held in memory. A missing file returns null instead of throwing.
     */
    override fun readEncryptedFileAsByteArray(fileName: String): ByteArray? {
        return File(fileName).let {
            if(it.exists()) {
                ByteArrayOutputStream().use { output ->
                    getCipherInputStream(it).use { input ->
                        val buffer = ByteArray(1024)
                        var bytesRead = 0
                        while (input.read(buffer)
                                .also { numBytesRead -> bytesRead = numBytesRead } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                    output.toByteArray()
                }
            } else null
        }
    }

    override fun setDefaultKeyAlias(keyAlias: String) {
        if(keyAlias.isEmpty()) {
            throw IllegalArgumentException("Default key alias cannot be empty")
        } else {
            // Applies to every instance, since the alias lives in the companion object.
            defaultKeyAlias = keyAlias
        }
    }
}
