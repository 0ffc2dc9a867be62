/*
 * Builds the navigation requests for the two actions leaving the payment collection screen,
 * identified by action_to_manual_payment and action_to_card_reader_status. Each companion factory
 * wraps its six values in a private data class. That class's actionId names the graph action, and
 * its arguments getter packs the values into a fresh Bundle. Both requests carry the five keys
 * that CollectPaymentFragmentArgs reads, plus receipt_email, which may be null.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.att.workforcemanager.R

/**
 * The private constructor leaves the companion factories as the only entry points; the class
 * itself is never instantiated.
 */
@Suppress("RedundantVisibilityModifier", "FunctionName")
class CollectPaymentFragmentDirections private constructor() {
    companion object {

        /**
         * The declared return type is NavDirections, so callers see only actionId and arguments,
         * never the private class.
         */
        fun actionToManualPayment(
            amountInt: Int,
            amountFormatted: String,
            currencyCode: String,
            entityType: Int,
            entityId: Long,
            receiptEmail: String?,
        ): NavDirections = ActionToManualPayment(
            amountInt,
            amountFormatted,
            currencyCode,
            entityType,
            entityId,
            receiptEmail
        )

        /**
         * Takes the same parameters as actionToManualPayment; only the action id of the returned
         * request differs.
         */
        fun actionToCardReaderStatus(
            amountInt: Int,
            amountFormatted: String,
            currencyCode: String,
            entityType: Int,
            entityId: Long,
            receiptEmail: String?,
        ): NavDirections = ActionToCardReaderStatus(
            amountInt,
            amountFormatted,
            currencyCode,
            entityType,
            entityId,
            receiptEmail
        )
    }

    /**
     * Being a data class, two requests with the same values compare equal.
     */
    private data class ActionToManualPayment(
        val amountInt: Int,
        val amountFormatted: String,
        val currencyCode: String,
        val entityType: Int,
        val entityId: Long,
        val receiptEmail: String?,
    ) : NavDirections {
        /**
         * Resource id of the action in the navigation graph; the NavController resolves the
         * destination from it.
         */
        override val actionId: Int = R.id.action_to_manual_payment

        /**
         * The getter is computed on each read, so every access returns a new Bundle and editing
         * one does not change later reads.
         */
        override val arguments: Bundle
            @Suppress("DEPRECATION")
            get() {
                val result = Bundle()
                result.putInt(
                    "amount_int",
                    this@ActionToManualPayment.amountInt
                )
                result.putString(
                    "amount_formatted",
                    this@ActionToManualPayment.amountFormatted
                )
                result.putString(
                    "currency_code",
                    this@ActionToManualPayment.currencyCode
                )
                result.putInt(
                    "entity_type",
                    this@ActionToManualPayment.entityType
                )
                result.putLong(
                    "entity_id",
                    this@ActionToManualPayment.entityId
                )
                // putString accepts null, so a null receiptEmail still leaves the receipt_email
                // key present, with a null value.
                result.putString(
                    "receipt_email",
                    this@ActionToManualPayment.receiptEmail
                )
                return result
            }
    }

    private data class ActionToCardReaderStatus(
        val amountInt: Int,
        val amountFormatted: String,
        val currencyCode: String,
        val entityType: Int,
        val entityId: Long,
        val receiptEmail: String?,
    ) : NavDirections {
        /**
         * The only field that distinguishes this request from ActionToManualPayment.
         */
        override val actionId: Int = R.id.action_to_card_reader_status

        /**
         * Writes the same keys in the same order as ActionToManualPayment.arguments, so the two
         * destinations receive identically shaped Bundles.
         */
        override val arguments: Bundle
            @Suppress("DEPRECATION")
            get() {
                val result = Bundle()
                result.putInt(
                    "amount_int",
                    this@ActionToCardReaderStatus.amountInt)
                result.putString(
                    "amount_formatted",
                    this@ActionToCardReaderStatus.amountFormatted)
                result.putString(
                    "currency_code",
                    this@ActionToCardReaderStatus.currencyCode)
                result.putInt(
                    "entity_type",
                    this@ActionToCardReaderStatus.entityType)
                result.putLong(
                    "entity_id",
                    this@ActionToCardReaderStatus.entityId)
                // As in the manual payment action, a null email is stored under a present key
                // rather than being omitted.
                result.putString(
                    "receipt_email",
                    this@ActionToCardReaderStatus.receiptEmail)
                return result
            }
    }
}
