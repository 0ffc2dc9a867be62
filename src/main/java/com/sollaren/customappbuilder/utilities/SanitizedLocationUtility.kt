/*
 * Builds a text form of a Location for logging, in place of Location.toString(), and masks
 * latitude and longitude unless BuildConfigUtils.isCabInternal() returns true. toString passes
 * both coordinates through sanitizeLatLong and appends the other fields as they are, so altitude,
 * speed, bearing and extras still appear unmasked.
 */
package com.sollaren.customappbuilder.utilities

import android.location.Location
import android.os.Build

import com.sollaren.customappbuilder.models.LocationData

/**
 * Replacement for android.location.Location.toString() so we can sanitize logging in one spot
 */
class SanitizedLocationUtility {
    companion object {
        @JvmStatic
        fun sanitizeLatLong(latLong: Double): String {
            // Internal builds get the raw value, so 47.5 becomes "47.5"; every other build gets
            // LocationData.LOCATION_MASK_TEXT whatever the input.
            val sanitized = if (BuildConfigUtils.isCabInternal()) {
                latLong.toString()
            } else {
                LocationData.LOCATION_MASK_TEXT
            }
            return sanitized
        }

        @JvmStatic
        fun toString(location: Location): String {
            val s = StringBuilder()
            s.append("Location[")
            s.append(location.provider)
            s.append(String.format(
                    " %s,%s",
                    sanitizeLatLong(location.latitude),
                    sanitizeLatLong(location.longitude)))
            // %.0f rounds to whole meters, so an accuracy of 12.6 prints " hAcc=13".
            s.append(if (location.hasAccuracy()) String.format(" hAcc=%.0f", location.accuracy) else " hAcc=???")
            // A fix time of zero is flagged; any nonzero time adds nothing.
            s.append(if (location.time == 0L) " t=?!?" else "")
            if (location.hasAltitude()) {
                s.append(" alt=").append(location.getAltitude())
            }
            if (location.hasSpeed()) {
                s.append(" vel=").append(location.getSpeed())
            }
            if (location.hasBearing()) {
                s.append(" bear=").append(location.getBearing())
            }
            // These accuracy getters need API 26 (O), so older devices print "???" as if no value
            // were set.
            s.append(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) String.format(
                    " vAcc=%.0f", location.getVerticalAccuracyMeters()) else " vAcc=???")
            s.append(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy()) String.format(
                    " sAcc=%.0f", location.getSpeedAccuracyMetersPerSecond()) else " sAcc=???")
            s.append(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy()) String.format(
                    " bAcc=%.0f", location.getBearingAccuracyDegrees()) else " bAcc=???")
            if (location.isFromMockProvider()) {
                s.append("mock")
            }
            // Extras are printed whole through the Bundle's own text form, with no masking.
            if (location.getExtras() != null) {
                s.append(" {").append(location.getExtras()).append('}')
            }
            s.append(']')
            return s.toString()
        }
    }
}
