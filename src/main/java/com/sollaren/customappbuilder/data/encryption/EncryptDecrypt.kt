package com.sollaren.customappbuilder.data.encryption

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream

/**
 * Byte arrays, Base64 strings and files all share one layout: a 4-byte IV length, the IV, then
 * cipher text with its tag. Data written by one encrypt method can be read by the matching decrypt
 * method. In AESEncryptDecrypt a key alias must be set before any encrypt or decrypt call. Missing
 * source files are skipped without error, except in readEncryptedFileAsByteArray, which returns
 * null. generateRandomKey does not touch the stored key.
 */
interface EncryptDecrypt {
    /**
     * Use a cryptographically secure random number generator to create a random key.
     * The key is returned as a byte array.
     * The keySize parameter determines the number of bits in the key and must be a multiple of 8.
     */
    fun generateRandomKey(keySize: Int): ByteArray

    /**
     * Set the default key alias to be used by the encrypt/decrypt routines.
     * Must not be empty.
     */
    fun setDefaultKeyAlias(keyAlias: String)

    /**
     * Encrypts [data] with the key of the default key alias.
     * The result holds the IV length, the IV and the cipher text.
     */
    fun encryptData(data: ByteArray): ByteArray

    /**
     * Encrypt data from a file specified by [srcFileName] and write the encrypted data
     * to a file specified by [dstFileName].
     * @param deleteSource Delete the file specified by [srcFileName]
     * if true otherwise leave it alone. The default value is true.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun encryptFile(srcFileName: String, dstFileName: String, deleteSource: Boolean = true)

    /**
     * Encrypt the contents of a [String]. The [String] returned is the
     * Base64 (no wrap) encoded encrypted data.
     */
    @Throws(IOException::class, java.security.NoSuchAlgorithmException::class, javax.crypto.NoSuchPaddingException::class,
        java.security.InvalidAlgorithmParameterException::class, java.security.InvalidKeyException::class,
        java.security.KeyStoreException::class, java.security.cert.CertificateException::class,
        java.security.NoSuchProviderException::class, java.security.UnrecoverableEntryException::class,
        javax.crypto.BadPaddingException::class, javax.crypto.IllegalBlockSizeException::class)
    fun encryptToBase64String(data: String): String

    /**
     * Decrypt the encrypted data specified by [encryptedData]. The [encryptedData]
     * argument is assumed to be the encrypted [ByteArray] returned by [encryptData].
     */
    fun decryptData(encryptedData: ByteArray): ByteArray

    /**
     * Decrypt an encrypted file specified by [srcFileName] and copy the decrypted data
     * to the file specified by [dstFileName].
     * @param deleteSource Delete the file specified by [srcFileName]
     * if true otherwise leave it alone. The default value is true.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun decryptFile(srcFileName: String, dstFileName: String, deleteSource: Boolean = true)

    /**
     * Decrypt the contents of a Base64 encoded encrypted [String] and return the decrypted data as
     * a [String].
     */
    fun decryptFromBase64String(data: String): String

    /**
     * Read an encrypted file specified by [fileName] into a decrypted [ByteArray] and
     * return the decrypted [ByteArray].
     * If the file specified by [fileName] does not exist null is returned.
     */
    @Throws(FileNotFoundException::class, GeneralSecurityException::class)
    fun readEncryptedFileAsByteArray(fileName: String): ByteArray?

    /**
     * Returns a [CipherInputStream] used to decrypt [inputStream]
     */
    @Throws(GeneralSecurityException::class)
    fun getCipherInputStream(inputStream: InputStream): CipherInputStream

    /**
     * Opens [file] and returns a [CipherInputStream] that decrypts it. The file is closed again
     * when its header is not a valid one.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun getCipherInputStream(file: File): CipherInputStream {
        val fileInputStream = FileInputStream(file)
        try {
            return getCipherInputStream(fileInputStream)
        } catch (e: Throwable) {
            fileInputStream.close()
            throw e
        }
    }

    /**
     * Writes the IV length and IV to [outputStream] and returns a [CipherOutputStream]
     * that encrypts into it.
     */
    @Throws(GeneralSecurityException::class)
    fun getCipherOutputStream(outputStream: OutputStream): CipherOutputStream
}
