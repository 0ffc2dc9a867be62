/*
 * Converts a HashMap to an encrypted Base64 string and back, with Gson JSON in between.
 * encryptHashMap serializes the map and then calls encryptToBase64String, and decryptHashMap calls
 * decryptFromBase64String and then parses the result. Caught failures are logged and give an empty
 * result instead of throwing, and an empty map and an empty string map onto each other.
 */
package com.sollaren.customappbuilder.data.encryption

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.security.GeneralSecurityException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EncryptDecryptUtils {
    companion object {
        private val Log: Logger = LoggerFactory.getLogger(EncryptDecryptUtils::class.java)

        @JvmStatic
        fun <K, V> decryptHashMap(encData: String?, encryptDecrypt: EncryptDecrypt, gson: Gson, keyClass: Class<K>, valueClass: Class<V>): HashMap<K, V> {
            // Null or empty input skips decryption and gives an empty map, which matches the empty
            // string encryptHashMap returns for an empty map.
            if (encData.isNullOrEmpty()) {
                Log.error("decryptHashMap(): Encrypted data is null or empty")
                return HashMap()
            }
            // Only the three exception types below are caught; any other exception from decryption
            // or parsing reaches the caller.
            try {
                val decryptedStr = encryptDecrypt.decryptFromBase64String(encData)
                // K and V are erased at run time, so the map type is built from the classes given.
                val type = TypeToken.getParameterized(HashMap::class.java, keyClass, valueClass).type
                return gson.fromJson<Any>(decryptedStr, type) as HashMap<K, V>
            } catch (e: GeneralSecurityException) {
                Log.error("decryptHashMap()", e)
            } catch (e: IOException) {
                Log.error("decryptHashMap()", e)
            } catch (e: IllegalArgumentException) {
                Log.error("decryptHashMap()", e)
            }
            return HashMap()
        }

        @JvmStatic
        fun <K, V> encryptHashMap(hashMap: HashMap<K, V>, encryptDecrypt: EncryptDecrypt, gson: Gson): String {
            try {
                // An empty map is never encrypted; it falls through to the empty-string return.
                if (hashMap.size > 0) {
                    val json: String = gson.toJson(hashMap)
                    return encryptDecrypt.encryptToBase64String(json)
                }
            } catch (e: GeneralSecurityException) {
                Log.error("encryptHashMap()", e)
            } catch (e: IOException) {
                Log.error("encryptHashMap()", e)
            } catch (e: IllegalArgumentException) {
                Log.error("encryptHashMap()", e)
            }

            return ""
        }

    }
}
