package com.sollaren.customappbuilder.stripe

import kotlin.math.roundToInt

/**
 * The connected reader's battery charge. batteryLevel is the reader's fraction from 0 to 1, null
 * when no reader reports one; level is it in percent, and isValid tells whether there is one.
 */
class BatteryState(batteryLevel: Float?) {
    val isValid: Boolean = batteryLevel != null
    val level: Int = ((batteryLevel ?: 0f) * 100).roundToInt()

    override fun toString(): String = "BatteryState(isValid=$isValid, level=$level)"
}
