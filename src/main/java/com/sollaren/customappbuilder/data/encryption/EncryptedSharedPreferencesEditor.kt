/*
 * Implements SharedPreferences.Editor over a platform editor. Boolean, int, long and non-empty
 * string values are turned to text, encrypted with EncryptDecrypt and stored as NO_WRAP Base64
 * strings. Every other call is forwarded unchanged, and each put returns this wrapper so chained
 * calls stay encrypted.
 */
package com.sollaren.customappbuilder.data.encryption

import android.content.SharedPreferences
import android.util.Base64

class EncryptedSharedPreferencesEditor(
    private val sharedPreferencesEditor: SharedPreferences.Editor,
    private val encryptDecrypt: EncryptDecrypt
) : SharedPreferences.Editor {

    /**
     * Counterpart of decryptString in EncryptedSharedPreferences: UTF-8 bytes, then encrypt, then
     * single-line Base64.
     */
    private fun encryptString(str: String): String {
        val encryptedValue = encryptDecrypt.encryptData(str.toByteArray())
        return Base64.encodeToString(encryptedValue, Base64.NO_WRAP)
    }

    override fun apply() {
        sharedPreferencesEditor.apply()
    }

    override fun clear(): SharedPreferences.Editor {
        sharedPreferencesEditor.clear()
        return this
    }

    override fun commit(): Boolean {
        return sharedPreferencesEditor.commit()
    }

    /**
     * Stored as encrypted text, for example "true" or "false", which getBoolean parses back.
     */
    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(value.toString()))
        return this
    }

    override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
        sharedPreferencesEditor.putFloat(key, value)
        return this
    }

    override fun putInt(key: String, value: Int): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(value.toString()))
        return this
    }

    override fun putLong(key: String, value: Long): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(value.toString()))
        return this
    }

    /**
     * Null or empty values skip encryption. The reader therefore returns an empty value as-is, and
     * getBoolean, getInt and getLong map it to false, 0 and 0L.
     */
    override fun putString(key: String, value: String?): SharedPreferences.Editor {
        if (value.isNullOrEmpty()) {
            sharedPreferencesEditor.putString(key, value)
        } else {
            sharedPreferencesEditor.putString(key, encryptString(value))
        }
        return this
    }

    /**
     * Sets are written unencrypted, mirroring getStringSet's direct read.
     */
    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
        sharedPreferencesEditor.putStringSet(key, values)
        return this
    }

    override fun remove(key: String): SharedPreferences.Editor {
        sharedPreferencesEditor.remove(key)
        return this
    }
}
