/*
 * Stores the reader feature flags in shared preferences under one key through the inherited
 * message helpers, and reads them back with a fallback decode.
 */
package com.stripe.stripeterminal.storage

import android.content.Context
import com.stripe.core.dagger.ForApplication
import com.stripe.core.dagger.IO
import com.stripe.core.featureflag.FeatureFlagSharedPrefs
import com.stripe.core.storage.SharedPrefs
import com.stripe.proto.model.config.ReaderFeatureFlags
import okio.ByteString.Companion.decodeBase64
import scheduling.Scheduler

class SdkSharedPrefs(
    @ForApplication private val applicationContext: Context,
    @IO private val ioScheduler: Scheduler
) : SharedPrefs(applicationContext, ioScheduler, {}), FeatureFlagSharedPrefs {

    override fun getFeatureFlags(): ReaderFeatureFlags {
        return try {
            getMessage("reader_feature_flags", ReaderFeatureFlags())
        } catch (ex: IllegalArgumentException) {
            val base64 = sharedPreferences.getString("reader_feature_flags", "")

            base64?.decodeBase64()?.let {
                ReaderFeatureFlags.ADAPTER.decode(it)
            } ?: ReaderFeatureFlags()
        }
    }

    override fun putFeatureFlags(featureFlags: ReaderFeatureFlags) {
        putMessage("reader_feature_flags", featureFlags)
    }
}
