package com.sollaren.customappbuilder.utilities

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Provides the system time together with whether the device settings make it trustworthy.
 */
class SystemTimeProvider(val context: Context) {
    private var millis: Long = -1

    private fun getAutoTimeEnabled(): Boolean {
        val contentResolver = context.applicationContext.contentResolver
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            Settings.System.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        } else {
            Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
        }
    }

    private fun getAutoTimeZoneEnabled(): Boolean {
        val contentResolver = context.applicationContext.contentResolver
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            @Suppress("DEPRECATION")
            Settings.System.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE, 0) == 1
        } else {
            Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME_ZONE, 0) == 1
        }
    }

    private fun getCurrentTimeMillis(): Long {
        return if (millis == -1L) System.currentTimeMillis() else millis
    }

    /**
     * Returns a time result which contains trust information for the system.
     *
     * If either the auto set time or the auto set timezone come back false, the result will be
     * marked as invalid.
     *
     * Use a boolean check for isValid before using the result to ensure that the data is trusted
     */
    fun getSystemTime(): TimeResult {
        val autoTimeEnabled = getAutoTimeEnabled()
        val autoTimeZoneEnabled = getAutoTimeZoneEnabled()
        val validTime = autoTimeEnabled && autoTimeZoneEnabled
        return TimeResult(getCurrentTimeMillis(), validTime, autoTimeEnabled, autoTimeZoneEnabled)
    }

    fun setCurrentTimeMillis(millis: Long) {
        this.millis = millis;
    }

    data class TimeResult(val timeUtc: Long, val isValid: Boolean, val autoTimeEnabled: Boolean, val autoTimeZoneEnabled: Boolean)
}
