/*
 * Builds a ReaderInfo status record from the string key-value table that the BBPOS SDK reports for
 * a reader, with an optional serial supplied by the caller. The single companion function looks up
 * a fixed set of keys, converts the battery value to a number and a fraction, and shortens the PIN
 * KSN. It also hands the whole table on unchanged as additional reader info.
 */
package com.stripe.core.bbpos

import com.stripe.core.hardware.status.ReaderInfo
import java.util.Hashtable

/**
 * Creates a [ReaderInfo] instance from the hashtable returned by the BBPOS SDK.
 */
internal class ReaderInfoMaker {
    companion object {
        private const val BATTERY_PERCENTAGE = "batteryPercentage"
        private const val BOOTLOADER_VERSION = "bootloaderVersion"
        private const val CONFIG_VERSION = "terminalSettingVersion"
        private const val DEVICE_SETTING_VERSION = "deviceSettingVersion"
        private const val EMV_KEY_PROFILE_ID = "emvKeyProfileID"
        private const val FIRMWARE_VERSION = "firmwareVersion"
        private const val HARDWARE_VERSION = "hardwareVersion"
        private const val MAC_KEY_PROFILE_ID = "macKeyProfileID"
        private const val PIN_KEY_PROFILE_ID = "pinKeyProfileID"
        private const val PIN_KSN = "pinKsn"
        private const val TRACK_KEY_PROFILE_ID = "trackKeyProfileID"

        /**
         * Any key missing from the table yields null for its field rather than failing, but a
         * battery value that is not a plain integer makes toInt throw NumberFormatException.
         */
        fun fromBbposReader(
            data: Hashtable<String, String>,
            serial: String? = null
        ): ReaderInfo {
            val pinKsn = data[PIN_KSN]
            val batteryPercentage = data[BATTERY_PERCENTAGE]?.toInt()
            // Turns the whole-number percentage into a fraction, so "85" becomes 85 and then
            // 0.85f, and a missing percentage stays null.
            val batteryLevel = batteryPercentage?.div(100f)
            val configVersion = data[CONFIG_VERSION]
            val deviceSettingVersion = data[DEVICE_SETTING_VERSION]
            val bootloaderVersion = data[BOOTLOADER_VERSION]
            val emvKeyProfileId = data[EMV_KEY_PROFILE_ID]
            val firmwareVersion = data[FIRMWARE_VERSION]
            val hardwareVersion = data[HARDWARE_VERSION]
            val macKeyProfileId = data[MAC_KEY_PROFILE_ID]
            val pinKeyProfileId = data[PIN_KEY_PROFILE_ID]
            // Only the first six characters of the PIN KSN are kept.
            val ksn = pinKsn?.substring(0, 6.coerceAtMost(pinKsn.length))
            val trackKeyProfileId = data[TRACK_KEY_PROFILE_ID]

            // The USB flag is always false here, and the full table, including keys already copied
            // into named fields, is kept as additional reader info.
            return ReaderInfo(
                batteryPercentage = batteryPercentage,
                batteryLevel = batteryLevel,
                configVersion = configVersion,
                deviceSettingVersion = deviceSettingVersion,
                bootloaderVersion = bootloaderVersion,
                emvKeyProfileId = emvKeyProfileId,
                firmwareVersion = firmwareVersion,
                hardwareVersion = hardwareVersion,
                macKeyProfileId = macKeyProfileId,
                pinKeyProfileId = pinKeyProfileId,
                pinKsn = ksn,
                serial = serial,
                trackKeyProfileId = trackKeyProfileId,
                isUsbConnected = false,
                additionalReaderInfo = data
            )
        }
    }
}
