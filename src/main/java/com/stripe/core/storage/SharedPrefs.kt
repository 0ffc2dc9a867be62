package com.stripe.core.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.squareup.wire.Message
import com.stripe.core.storage.SharedPrefsChangeListener.SharedPrefsBooleanChangeListener
import com.stripe.core.storage.SharedPrefsChangeListener.SharedPrefsIntChangeListener
import com.stripe.core.storage.SharedPrefsChangeListener.SharedPrefsLongChangeListener
import com.stripe.core.storage.SharedPrefsChangeListener.SharedPrefsStringChangeListener
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import n1.e_2

/**
 * Stores app level data in shared preferences. The preferences are loaded on the IO scheduler
 * after running the given init callback.
 */
internal open class SharedPrefs(
  private val applicationContext: Context,
  ioScheduler: e_2,
  initRunnable: () -> Unit
) {

  private val listenerMap: MutableMap<String, MutableSet<SharedPrefsChangeListener>> = mutableMapOf()
  private val sharedPreferenceChangeListener =
    SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
      notifyListeners(sharedPreferences, key)
    }
  private val sharedPreferencesFuture: Future<SharedPreferences>

  init {
    // Wrapping the init in a FutureTask makes every getSharedPreferences call wait until
    // initRunnable has finished and the preferences are loaded.
    sharedPreferencesFuture = FutureTask { initSharedPreferences(initRunnable) }
    ioScheduler.c(sharedPreferencesFuture as Runnable)
  }

  private fun initSharedPreferences(initRunnable: () -> Unit): SharedPreferences {
    initRunnable()
    return applicationContext.getSharedPreferences(
      SHARED_PREFERENCES_PREFIX, Context.MODE_PRIVATE
    ).apply {
      // Changes made through the returned instance reach notifyListeners. Only keys that have a
      // subscriber set are dispatched.
      registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener)
    }
  }

  private fun notifyListeners(
    sharedPreferences: SharedPreferences,
    key: String
  ) {
    listenerMap[key]?.let { listeners ->
      for (listener in listeners) {
        try {
          // A key that has been removed reaches listeners as null, 0, 0 or false. Listeners of any
          // other type are skipped.
          when (listener) {
            is SharedPrefsStringChangeListener -> listener(sharedPreferences.getString(
              key,
              null
            ))
            is SharedPrefsIntChangeListener -> listener(sharedPreferences.getInt(key, 0))
            is SharedPrefsLongChangeListener -> listener(sharedPreferences.getLong(key, 0))
            is SharedPrefsBooleanChangeListener -> listener(sharedPreferences.getBoolean(key, false))
          }
        } catch (classCastException: ClassCastException) {
          // The stored value has another type than the listener expects; skip this listener.
        }
      }
    }
  }

  /**
   * Stores App specific information persisted between App calls in shared preferences.
   *
   * @param token sessionToken
   */
  fun putRpcSessionToken(token: String) {
    // apply() updates memory at once and writes to disk asynchronously, so write failures never
    // reach the caller.
    getSharedPreferences().edit().putString(PREF_RPC_SESSION_TOKEN, token).apply()
  }

  fun putSdkSessionToken(token: String) {
    getSharedPreferences().edit().putString(PREF_SDK_SESSION_TOKEN, token).apply()
  }

  fun putStripeSessionToken(token: String) {
    getSharedPreferences().edit().putString(PREF_STRIPE_SESSION_TOKEN, token).apply()
  }

  fun putLocationId(token: String) {
    getSharedPreferences().edit().putString(PREF_LOCATION_ID, token).apply()
  }

  /**
   * Encodes the protobuf [message] into a base64 string and stashes it in
   * [SharedPreferences] pending later retrieval via [getMessage].
   *
   * @param key Key at which to store the data.
   * @param message The generic message object to be stored
   */
  fun <M : Message<M, *>> putMessage(key: String, message: M) {
    // Base64.DEFAULT inserts line breaks, and getMessage decodes with the same flag.
    val experimentsString = Base64.encodeToString(message.encode(), Base64.DEFAULT)
    getSharedPreferences().edit()
      .putString(key, experimentsString)
      .apply()
  }

  /**
   * Retrieves a base64-encoded [Message.encode] string from [SharedPreferences] and returns the
   * decoded generic message using the adapter of [defaultValue].
   *
   * @param key Key to retrieve from SharedPreferences.
   * @param defaultValue The generic message to use if the requested value isn't set.
   */
  fun <M : Message<M, *>> getMessage(key: String, defaultValue: M): M {
    val base64ExperimentsString = getSharedPreferences().getString(key, "")
    // A missing or empty entry yields defaultValue. Malformed base64 makes Base64.decode throw
    // IllegalArgumentException.
    if (base64ExperimentsString.isNullOrEmpty()) {
      return defaultValue
    }
    val byteArrayExperimentsString = Base64.decode(base64ExperimentsString, Base64.DEFAULT)
    // The type of the decoded value comes from defaultValue's adapter, so callers must pass a
    // message of the stored type.
    return defaultValue.adapter().decode(byteArrayExperimentsString)
  }

  fun getRpcSessionToken(): String {
    // A missing key returns the supplied default, so the missing case yields an empty string.
    return getSharedPreferences().getString(PREF_RPC_SESSION_TOKEN, "")!!
  }

  fun getSdkSessionToken(): String {
    return getSharedPreferences().getString(PREF_SDK_SESSION_TOKEN, "")!!
  }

  fun getStripeSessionToken(): String {
    return getSharedPreferences().getString(PREF_STRIPE_SESSION_TOKEN, "")!!
  }

  fun getLocationId(): String {
    return getSharedPreferences().getString(PREF_LOCATION_ID, "") ?: ""
  }

  /**
   * Subscribes to any changes to the value at the given key.
   * Ex: subscribers of [PREF_SDK_SESSION_TOKEN] will be notified
   * when the sdk session token is rotated.
   */
  fun subscribeToChanges(key: String, listener: SharedPrefsChangeListener) {
    // Each key holds a set, so subscribing the same listener twice keeps only one entry.
    if (listenerMap[key] == null) {
      listenerMap[key] = mutableSetOf()
    }
    listenerMap[key]?.add(listener)
  }

  fun unsubscribeFromChanges(key: String, listener: SharedPrefsChangeListener) {
    // The set stays in the map even when it becomes empty.
    listenerMap[key]?.remove(listener)
  }

  /**
   * This blocks until the init task has run on the IO scheduler. An exception from initRunnable is
   * rethrown as ExecutionException on every call.
   */
  fun getSharedPreferences(): SharedPreferences = sharedPreferencesFuture.get()

  companion object {

    private const val SHARED_PREFERENCES_PREFIX = "admin_prefs"

    internal const val PREF_RPC_SESSION_TOKEN = "rpc_session_token"
    internal const val PREF_SDK_SESSION_TOKEN = "sdk_session_token"
    internal const val PREF_STRIPE_SESSION_TOKEN = "stripe_session_token"
    internal const val PREF_LOCATION_ID = "reader_location"
  }
}
