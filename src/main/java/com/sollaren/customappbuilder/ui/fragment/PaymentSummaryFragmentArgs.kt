/*
 * Holds the five values a payment summary screen receives and converts them to and from the two
 * containers a navigation destination can read: a Bundle and a SavedStateHandle. Both write paths
 * use the same five string keys. Both read paths require every key and throw
 * IllegalArgumentException at the first missing or null one, checking in declaration order. A
 * value written by toBundle reads back equal through fromBundle, and the same holds for the handle
 * pair, because data class equality compares all five fields.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * No field has a default, so every caller must supply all five, and no ranges are checked here, so
 * zero or negative amounts and ids pass through unchanged.
 */
data class PaymentSummaryFragmentArgs(
    val amountInt: Int,
    val amountFormatted: String,
    val currencyCode: String,
    val entityType: Int,
    val entityId: Long,
) : NavArgs {
    /**
     * These keys must match the ones fromBundle reads and the ones
     * PaymentSummaryFragmentDirections writes; renaming a key on one side only makes fromBundle
     * throw for that argument.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putInt("amount_int", amountInt)
        putString("amount_formatted", amountFormatted)
        putString("currency_code", currencyCode)
        putInt("entity_type", entityType)
        putLong("entity_id", entityId)
    }

    /**
     * Values are stored boxed and read back in fromSavedStateHandle by cast, so each key must keep
     * its Int, String or Long type.
     */
    fun toSavedStateHandle(): SavedStateHandle = SavedStateHandle().apply {
        set("amount_int", amountInt)
        set("amount_formatted", amountFormatted)
        set("currency_code", currencyCode)
        set("entity_type", entityType)
        set("entity_id", entityId)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PaymentSummaryFragmentArgs {
            // Sets the loader the Bundle uses if it has to unparcel its contents, before any value
            // is read.
            bundle.classLoader = PaymentSummaryFragmentArgs::class.java.classLoader
            val amountInt: Int
            // The key check is needed because getInt returns 0 for an absent key, so otherwise a
            // missing amount would look like an amount of 0.
            if (bundle.containsKey("amount_int")) {
                amountInt = bundle.getInt("amount_int")
            } else {
                throw IllegalArgumentException("Required argument \"amount_int\" is missing and does not have an android:defaultValue")
            }
            val amountFormatted: String?
            if (bundle.containsKey("amount_formatted")) {
                amountFormatted = bundle.getString("amount_formatted")
                // Because the key exists, a null here means a null was stored explicitly, which a
                // non-null String field cannot accept.
                if (amountFormatted == null) {
                    throw IllegalArgumentException("Argument \"amount_formatted\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"amount_formatted\" is missing and does not have an android:defaultValue")
            }
            val currencyCode: String?
            if (bundle.containsKey("currency_code")) {
                currencyCode = bundle.getString("currency_code")
                if (currencyCode == null) {
                    throw IllegalArgumentException("Argument \"currency_code\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"currency_code\" is missing and does not have an android:defaultValue")
            }
            val entityType: Int
            // Same presence check as amount_int, since an absent key would otherwise read as 0.
            if (bundle.containsKey("entity_type")) {
                entityType = bundle.getInt("entity_type")
            } else {
                throw IllegalArgumentException("Required argument \"entity_type\" is missing and does not have an android:defaultValue")
            }
            val entityId: Long
            // getLong also returns 0 for an absent key, so presence is checked first.
            if (bundle.containsKey("entity_id")) {
                entityId = bundle.getLong("entity_id")
            } else {
                throw IllegalArgumentException("Required argument \"entity_id\" is missing and does not have an android:defaultValue")
            }
            return PaymentSummaryFragmentArgs(amountInt, amountFormatted, currencyCode, entityType, entityId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PaymentSummaryFragmentArgs {
            val amountInt: Int?
            if (savedStateHandle.contains("amount_int")) {
                // The indexed get casts to the expected type, so a value of another type stored
                // under this key fails with ClassCastException, not with one of these messages.
                amountInt = savedStateHandle["amount_int"]
                // A handle can hold a null under a present key, so contains alone does not rule it
                // out, and a primitive field rejects it.
                if (amountInt == null) {
                    throw IllegalArgumentException("Argument \"amount_int\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"amount_int\" is missing and does not have an android:defaultValue")
            }
            val amountFormatted: String?
            if (savedStateHandle.contains("amount_formatted")) {
                amountFormatted = savedStateHandle["amount_formatted"]
                if (amountFormatted == null) {
                    throw IllegalArgumentException("Argument \"amount_formatted\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"amount_formatted\" is missing and does not have an android:defaultValue")
            }
            val currencyCode: String?
            if (savedStateHandle.contains("currency_code")) {
                currencyCode = savedStateHandle["currency_code"]
                if (currencyCode == null) {
                    throw IllegalArgumentException("Argument \"currency_code\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"currency_code\" is missing and does not have an android:defaultValue")
            }
            val entityType: Int?
            if (savedStateHandle.contains("entity_type")) {
                entityType = savedStateHandle["entity_type"]
                if (entityType == null) {
                    throw IllegalArgumentException("Argument \"entity_type\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"entity_type\" is missing and does not have an android:defaultValue")
            }
            val entityId: Long?
            if (savedStateHandle.contains("entity_id")) {
                entityId = savedStateHandle["entity_id"]
                if (entityId == null) {
                    throw IllegalArgumentException("Argument \"entity_id\" of type long does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"entity_id\" is missing and does not have an android:defaultValue")
            }
            // After the null checks, smart casts let the nullable locals pass as the non-null
            // constructor parameters.
            return PaymentSummaryFragmentArgs(amountInt, amountFormatted, currencyCode, entityType, entityId)
        }
    }
}
