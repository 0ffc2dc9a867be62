package com.sollaren.customappbuilder.stripe

/**
 * The connected reader's battery as the reader reports it (0 to 1, null when no reader reports
 * one); level is the percentage.
 */
data class BatteryState(private val batteryLevel: Float?) {
    val isValid: Boolean
        get() = batteryLevel != null

    val level: Int
        get() = Math.round((batteryLevel ?: 0f) * 100)
}
