/*
 * Holds the six arguments for the card reader status screen and moves them in and out of a Bundle
 * or a SavedStateHandle under fixed snake_case keys. toBundle and toSavedStateHandle write every
 * property under its key, and fromBundle and fromSavedStateHandle read the same keys back into a
 * new instance. Both readers throw IllegalArgumentException when any key is absent, or when a
 * property typed as non-null holds null. The key strings must match exactly across all four
 * methods, or a round trip fails. receipt_email is the one key whose value may be null, but the
 * key itself must still be present.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * receiptEmail is the only nullable property; every other argument must be present and non-null
 * for the readers below to succeed.
 */
data class CardReaderStatusFragmentArgs(
  val amountInt: Int,
  val amountFormatted: String,
  val currencyCode: String,
  val entityType: Int,
  val entityId: Long,
  val receiptEmail: String?
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("amount_int", this.amountInt)
    result.putString("amount_formatted", this.amountFormatted)
    result.putString("currency_code", this.currencyCode)
    result.putInt("entity_type", this.entityType)
    result.putLong("entity_id", this.entityId)
    // Bundle keeps the key even when receiptEmail is null, so fromBundle still finds receipt_email
    // through containsKey and reads it back as null.
    result.putString("receipt_email", this.receiptEmail)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("amount_int", this.amountInt)
    result.set("amount_formatted", this.amountFormatted)
    result.set("currency_code", this.currencyCode)
    result.set("entity_type", this.entityType)
    result.set("entity_id", this.entityId)
    result.set("receipt_email", this.receiptEmail)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): CardReaderStatusFragmentArgs {
      // The class loader is set before any get call, so parcelled values in the bundle are
      // resolved against this app's classes.
      bundle.setClassLoader(CardReaderStatusFragmentArgs::class.java.classLoader)
      val __amountInt : Int
      // getInt returns 0 for a missing key, so only this containsKey check turns an absent amount
      // into an error instead of a silent zero.
      if (bundle.containsKey("amount_int")) {
        __amountInt = bundle.getInt("amount_int")
      } else {
        throw IllegalArgumentException("Required argument \"amount_int\" is missing and does not have an android:defaultValue")
      }
      val __amountFormatted : String?
      if (bundle.containsKey("amount_formatted")) {
        __amountFormatted = bundle.getString("amount_formatted")
        // The key can exist while holding null; a non-null property cannot take that, so it is
        // rejected here and not passed to the constructor.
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
      return CardReaderStatusFragmentArgs(__amountInt, __amountFormatted, __currencyCode,
          __entityType, __entityId, __receiptEmail)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CardReaderStatusFragmentArgs {
      // SavedStateHandle holds boxed objects, so even integer arguments come back as nullable and
      // need an explicit null check, which the Bundle path cannot hit.
      val __amountInt : Int?
      if (savedStateHandle.contains("amount_int")) {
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
        // As in fromBundle, the receipt email may be null once its key is present.
        __receiptEmail = savedStateHandle["receipt_email"]
      } else {
        throw IllegalArgumentException("Required argument \"receipt_email\" is missing and does not have an android:defaultValue")
      }
      return CardReaderStatusFragmentArgs(__amountInt, __amountFormatted, __currencyCode,
          __entityType, __entityId, __receiptEmail)
    }
  }
}
