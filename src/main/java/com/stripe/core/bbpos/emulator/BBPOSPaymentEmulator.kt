/*
 * Builds a scripted emulator of the BBPOS device controller that reports to the given listener. It
 * answers START_SERIAL and GET_DEVICE_INFO inputs whenever they arrive, and loops the quick EMV
 * happy path.
 */
package com.stripe.core.bbpos.emulator

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bbpos.BBPOSDeviceController
import com.stripe.core.bbpos.emulator.core.ScriptedEmulator

class BBPOSPaymentEmulator(listener: BBDeviceController.BBDeviceControllerListener) :
    ScriptedEmulator<BBPOSDeviceController, BBDeviceController.BBDeviceControllerListener>(
        BBPOSDeviceController::class.java,
        listener
    ) {
    init {
        addFixedResponses(listOf(START_SERIAL, GET_DEVICE_INFO))
        // Passing true makes the emulator restart the script from its first conversation after the
        // last one is taken.
        setScript(STRIPE_TEST_CARD_QUICK_EMV_HAPPY_PATH, true)
    }
}
