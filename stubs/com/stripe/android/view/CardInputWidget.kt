// Stand-in for the card SDK's card entry view (com.stripe.android.view.CardInputWidget): a plain view
// with fields for card number, expiry (MM/YY) and CVC. paymentMethodCreateParams is given only for a
// complete, valid entry.
package com.stripe.android.view

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.PaymentMethodCreateParams
import java.util.Calendar

class CardInputWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val numberField = field("Card number", 3f)
    private val expiryField = field("MM/YY", 1f)
    private val cvcField = field("CVC", 1f)

    private fun field(hint: String, weight: Float) = EditText(context).also {
        it.hint = hint
        it.inputType = InputType.TYPE_CLASS_NUMBER
        addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, weight))
    }

    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() {
            val number = numberField.text.toString().filter { !it.isWhitespace() }
            val expiry = expiryField.text.toString().trim().split("/")
            val cvc = cvcField.text.toString().trim()
            val month = expiry.getOrNull(0)?.toIntOrNull()
            val year = expiry.getOrNull(1)?.toIntOrNull()?.plus(2000)
            // Any Luhn-valid number of 13 to 19 digits and any 3- or 4-digit CVC pass for every
            // card, while the SDK checks both lengths against the card's brand.
            if (!isValidNumber(number) || month == null || year == null || month !in 1..12 ||
                cvc.length !in 3..4 || !cvc.all { it.isDigit() }
            ) {
                return null
            }
            val now = Calendar.getInstance()
            val thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
            return if (year * 12 + month < thisMonth) null else PaymentMethodCreateParams(number, month, year, cvc)
        }

    /** 13 to 19 digits that pass the Luhn check. */
    private fun isValidNumber(number: String): Boolean {
        if (number.length !in 13..19 || !number.all { it.isDigit() }) return false
        val sum = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
        }.sum()
        return sum % 10 == 0
    }
}
