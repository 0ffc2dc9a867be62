/*
 * Builds the navigation request for the collect-payment action, packing the same five arguments
 * under the same keys that PaymentSummaryFragmentArgs reads. The outer constructor and the action
 * class are both private, so callers can only go through the companion factory.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.navigation.NavDirections
import com.att.workforcemanager.R

class PaymentSummaryFragmentDirections private constructor() {
    private data class ActionToCollectPayment(
        val amountInt: Int,
        val amountFormatted: String,
        val currencyCode: String,
        val entityType: Int,
        val entityId: Long,
    ) : NavDirections {
        /**
         * The navigation graph must define this action id for the current destination, because the
         * request names only the action and not the target screen.
         */
        override val actionId: Int = R.id.action_to_collect_payment

        /**
         * A new Bundle is built on every access, so callers that change it do not affect later
         * reads.
         */
        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putInt("amount_int", this.amountInt)
                result.putString("amount_formatted", this.amountFormatted)
                result.putString("currency_code", this.currencyCode)
                result.putInt("entity_type", this.entityType)
                result.putLong("entity_id", this.entityId)
                return result
            }
    }

    companion object {
        fun actionToCollectPayment(
            amountInt: Int,
            amountFormatted: String,
            currencyCode: String,
            entityType: Int,
            entityId: Long,
        ): NavDirections = ActionToCollectPayment(amountInt, amountFormatted, currencyCode, entityType, entityId)
    }
}
