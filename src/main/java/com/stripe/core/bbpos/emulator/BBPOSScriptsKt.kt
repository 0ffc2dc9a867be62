/*
 * Defines ordered conversation lists for a scripted emulator. The emulator steps through one entry
 * per controller call, and each call must match the next entry's input or the emulator throws.
 */
@file:JvmName("BBPOSScriptsKt")

package com.stripe.core.bbpos.emulator

import com.stripe.bbpos.bbdevice.BBDeviceController
import com.stripe.core.bbpos.BBPOSDeviceController
import com.stripe.core.bbpos.emulator.core.Conversation

/**
 * Both happy paths end with two CANCEL_CHECK_CARD entries, so two cancel calls are consumed before
 * the script counts as finished.
 */
val STRIPE_TEST_CARD_QUICK_EMV_HAPPY_PATH: List<Conversation<BBPOSDeviceController, BBDeviceController.BBDeviceControllerListener>> = listOf(
    START_EMV_PROCESSING,
    SELECT_APPLICATION,
    SEND_ONLINE_PROCESS_RESULT_DECLINE_OFFLINE,
    CHECK_CARD_STILL_INSERTED,
    CHECK_CARD_REMOVED,
    CANCEL_CHECK_CARD,
    CANCEL_CHECK_CARD
)

val STRIPE_TEST_CARD_FULL_EMV_HAPPY_PATH: List<Conversation<BBPOSDeviceController, BBDeviceController.BBDeviceControllerListener>> = listOf(
    START_EMV_PROCESSING,
    SELECT_APPLICATION_WITH_CONFIRMATION_REQUEST,
    SEND_FINAL_CONFIRMATION_RESULT,
    SEND_ONLINE_PROCESS_RESULT_APPROVE,
    CHECK_CARD_STILL_INSERTED,
    CHECK_CARD_REMOVED,
    CANCEL_CHECK_CARD,
    CANCEL_CHECK_CARD
)

/**
 * Concatenation puts START_EMV_NO_ICC_CARD_INSERTED first, giving eight entries: one bad-card
 * start followed by the seven quick happy path steps.
 */
val QUICK_EMV_BAD_CARD_THEN_HAPPY_PATH: List<Conversation<BBPOSDeviceController, BBDeviceController.BBDeviceControllerListener>> =
    listOf(START_EMV_NO_ICC_CARD_INSERTED) + STRIPE_TEST_CARD_QUICK_EMV_HAPPY_PATH
