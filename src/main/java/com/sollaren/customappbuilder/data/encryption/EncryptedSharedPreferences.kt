/*
 * Wraps a private platform SharedPreferences file so that boolean, int, long and string reads
 * Base64-decode and decrypt the stored text through EncryptDecrypt. edit() returns an
 * EncryptedSharedPreferencesEditor holding the same EncryptDecrypt, so values must be written
 * through that editor before these getters can read them. contains, getAll and the listener
 * methods pass straight to the backing file, so getAll yields the stored Base64 text rather than
 * decrypted values.
 */
package com.sollaren.customappbuilder.data.encryption

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

// Booleans, ints, longs and strings are stored as encrypted Base64 strings; floats and string sets are stored as-is.
class EncryptedSharedPreferences(
    val context: Context,
    val name: String,
    private val encryptDecrypt: EncryptDecrypt
) : SharedPreferences {

    /**
     * Backing file opened with MODE_PRIVATE under name; every read and every editor comes from it.
     */
    private var sharedPreferences: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Undoes the editor's encryptString: NO_WRAP Base64 decode, then decrypt. Both sides use
     * Kotlin's default UTF-8 for the text and byte conversions.
     */
    private fun decryptString(encryptedBase64: String): String {
        val encryptedData = Base64.decode(encryptedBase64, Base64.NO_WRAP)
        return String(encryptDecrypt.decryptData(encryptedData))
    }

    override fun contains(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    override fun edit(): SharedPreferences.Editor {
        return EncryptedSharedPreferencesEditor(sharedPreferences.edit(), encryptDecrypt)
    }

    override fun getAll(): MutableMap<String, *>? {
        return sharedPreferences.all
    }

    /**
     * A present key whose stored string is null or empty gives false, not defValue. Otherwise the
     * decrypted text goes through toBoolean, so only "true" in any letter case gives true.
     */
    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return if (contains(key)) {
            val readValue = sharedPreferences.getString(key, null)
            if (readValue.isNullOrEmpty()) {
                false
            } else {
                val decryptedStrValue = decryptString(readValue)
                decryptedStrValue.toBoolean()
            }
        } else {
            defValue
        }
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return sharedPreferences.getFloat(key, defValue)
    }

    /**
     * A present key with an empty stored string gives 0. Decrypted text such as "42" parses to 42,
     * and toInt throws NumberFormatException on non-integer text.
     */
    override fun getInt(key: String, defValue: Int): Int {
        return if (contains(key)) {
            val readValue = sharedPreferences.getString(key, null)
            if (readValue.isNullOrEmpty()) {
                0
            } else {
                val decryptedStrValue = decryptString(readValue)
                decryptedStrValue.toInt()
            }
        } else {
            defValue
        }
    }

    /**
     * Same path as getInt, giving 0L for an empty stored string and parsing the decrypted text
     * with toLong.
     */
    override fun getLong(key: String, defValue: Long): Long {
        return if (contains(key)) {
            val readValue = sharedPreferences.getString(key, null)
            if (readValue.isNullOrEmpty()) {
                0L
            } else {
                val decryptedStrValue = decryptString(readValue)
                decryptedStrValue.toLong()
            }
        } else {
            defValue
        }
    }

    /**
     * An empty stored string is returned unchanged as "", matching the editor, which stores empty
     * strings unencrypted.
     */
    override fun getString(key: String, defValue: String?): String? {
        return if (contains(key)) {
            val readValue = sharedPreferences.getString(key, null)
            if (readValue.isNullOrEmpty()) {
                readValue
            } else {
                decryptString(readValue)
            }
        } else {
            defValue
        }
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return sharedPreferences.getStringSet(key, defValues)
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
