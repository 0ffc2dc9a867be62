/*
 * Carries the six navigation arguments of the manual entry payment screen and converts them to and
 * from a Bundle and a SavedStateHandle. toBundle and toSavedStateHandle write each property under
 * a fixed snake_case key, and fromBundle and fromSavedStateHandle read the same keys back, so the
 * keys must match across all four methods. Every key is required, and a missing one throws
 * IllegalArgumentException. A null value also throws for every argument except receiptEmail, which
 * may be null but must still be present.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class ManualEntryPaymentFragmentArgs(
    val amountInt: Int,
    val amountFormatted: String,
    val currencyCode: String,
    val entityType: Int,
    val entityId: Long,
    val receiptEmail: String?,
) : NavArgs {
    /**
     * A null receiptEmail is still stored under its key, so fromBundle finds the key and returns
     * null. For example, amountInt 1250 is written as amount_int 1250 and read back unchanged.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putInt("amount_int", amountInt)
        putString("amount_formatted", amountFormatted)
        putString("currency_code", currencyCode)
        putInt("entity_type", entityType)
        putLong("entity_id", entityId)
        putString("receipt_email", receiptEmail)
    }

    /**
     * Stores the same keys as toBundle, with the Int and Long values boxed.
     */
    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("amount_int", amountInt)
        set("amount_formatted", amountFormatted)
        set("currency_code", currencyCode)
        set("entity_type", entityType)
        set("entity_id", entityId)
        set("receipt_email", receiptEmail)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ManualEntryPaymentFragmentArgs {
            // Set before any read so that unparcelling the bundle uses this class's loader.
            bundle.setClassLoader(ManualEntryPaymentFragmentArgs::class.java.classLoader)
            val __amountInt : Int
            // containsKey is checked first because getInt returns 0 for an absent key, which would
            // otherwise hide a missing amount.
            if (bundle.containsKey("amount_int")) {
                __amountInt = bundle.getInt("amount_int")
            } else {
                throw IllegalArgumentException("Required argument \"amount_int\" is missing and does not have an android:defaultValue")
            }
            val __amountFormatted : String?
            if (bundle.containsKey("amount_formatted")) {
                __amountFormatted = bundle.getString("amount_formatted")
                // A key present with a null value is rejected, since amountFormatted is non-null.
                if (__amountFormatted == null) {
                    throw IllegalArgumentException("Argument \"amount_formatted\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"amount_formatted\" is missing and does not have an android:defaultValue")
            }
            val __currencyCode : String?
            if (bundle.containsKey("currency_code")) {
                __currencyCode = bundle.getString("currency_code")
                if (__currencyCode == null) {
                    throw IllegalArgumentException("Argument \"currency_code\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"currency_code\" is missing and does not have an android:defaultValue")
            }
            val __entityType : Int
            if (bundle.containsKey("entity_type")) {
                __entityType = bundle.getInt("entity_type")
            } else {
                throw IllegalArgumentException("Required argument \"entity_type\" is missing and does not have an android:defaultValue")
            }
            val __entityId : Long
            // getLong also returns 0 for a missing key, so the key check is what makes entityId
            // required.
            if (bundle.containsKey("entity_id")) {
                __entityId = bundle.getLong("entity_id")
            } else {
                throw IllegalArgumentException("Required argument \"entity_id\" is missing and does not have an android:defaultValue")
            }
            val __receiptEmail : String?
            if (bundle.containsKey("receipt_email")) {
                __receiptEmail = bundle.getString("receipt_email")
            } else {
                throw IllegalArgumentException("Required argument \"receipt_email\" is missing and does not have an android:defaultValue")
            }
            // The String? locals are smart-cast to String here, because every null path above
            // throws.
            return ManualEntryPaymentFragmentArgs(__amountInt, __amountFormatted, __currencyCode, __entityType, __entityId, __receiptEmail)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ManualEntryPaymentFragmentArgs {
            val __amountInt : Int?
            if (savedStateHandle.contains("amount_int")) {
                // The handle returns a boxed Int?, so a stored null has to be checked here, a case
                // that Bundle.getInt never produces.
                __amountInt = savedStateHandle["amount_int"]
                if (__amountInt == null) {
                    throw IllegalArgumentException("Argument \"amount_int\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"amount_int\" is missing and does not have an android:defaultValue")
            }
            val __amountFormatted : String?
            if (savedStateHandle.contains("amount_formatted")) {
                __amountFormatted = savedStateHandle["amount_formatted"]
                if (__amountFormatted == null) {
                    throw IllegalArgumentException("Argument \"amount_formatted\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"amount_formatted\" is missing and does not have an android:defaultValue")
            }
            val __currencyCode : String?
            if (savedStateHandle.contains("currency_code")) {
                __currencyCode = savedStateHandle["currency_code"]
                if (__currencyCode == null) {
                    throw IllegalArgumentException("Argument \"currency_code\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"currency_code\" is missing and does not have an android:defaultValue")
            }
            val __entityType : Int?
            if (savedStateHandle.contains("entity_type")) {
                __entityType = savedStateHandle["entity_type"]
                if (__entityType == null) {
                    throw IllegalArgumentException("Argument \"entity_type\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"entity_type\" is missing and does not have an android:defaultValue")
            }
            val __entityId : Long?
            if (savedStateHandle.contains("entity_id")) {
                __entityId = savedStateHandle["entity_id"]
                if (__entityId == null) {
                    throw IllegalArgumentException("Argument \"entity_id\" of type long does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"entity_id\" is missing and does not have an android:defaultValue")
            }
            val __receiptEmail : String?
            if (savedStateHandle.contains("receipt_email")) {
                // As in fromBundle, receipt_email must exist but may hold null.
                __receiptEmail = savedStateHandle["receipt_email"]
            } else {
                throw IllegalArgumentException("Required argument \"receipt_email\" is missing and does not have an android:defaultValue")
            }
            // Builds the same values that toSavedStateHandle stored, so a round trip yields an
            // equal data class instance.
            return ManualEntryPaymentFragmentArgs(__amountInt, __amountFormatted, __currencyCode, __entityType, __entityId, __receiptEmail)
        }
    }
}
