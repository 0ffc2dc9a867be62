/*
 * Carries the five arguments of the payment collection screen and converts them to and from the
 * two containers Android uses for them, a Bundle and a SavedStateHandle. toBundle and
 * toSavedStateHandle write each property under a fixed snake_case key. fromBundle and
 * fromSavedStateHandle read those same keys back and rebuild the instance, so the key strings must
 * stay identical across all four methods and match what the navigation graph supplies. Every
 * argument is required, and no default is applied: a missing key makes the readers throw
 * IllegalArgumentException, and a null value under a key does too.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * Immutable holder for the arguments; as a data class, two instances with the same five values
 * compare equal.
 */
public data class CollectPaymentFragmentArgs(
  public val amountInt: Int,
  public val amountFormatted: String,
  public val currencyCode: String,
  public val entityType: Int,
  public val entityId: Long,
) : NavArgs {
  /**
   * Writes each property under the key fromBundle expects, so fromBundle(args.toBundle()) yields
   * an instance equal to args.
   */
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("amount_int", this.amountInt)
    result.putString("amount_formatted", this.amountFormatted)
    result.putString("currency_code", this.currencyCode)
    result.putInt("entity_type", this.entityType)
    result.putLong("entity_id", this.entityId)
    return result
  }

  /**
   * Uses the same keys as toBundle and stores the values boxed, so fromSavedStateHandle can
   * rebuild an equal instance from the result.
   */
  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result["amount_int"] = this.amountInt
    result["amount_formatted"] = this.amountFormatted
    result["currency_code"] = this.currencyCode
    result["entity_type"] = this.entityType
    result["entity_id"] = this.entityId
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CollectPaymentFragmentArgs {
      // The class loader is set before the first read, so any unparceling of the Bundle's contents
      // uses this class's loader.
      bundle.setClassLoader(CollectPaymentFragmentArgs::class.java.classLoader)
      val __amountInt : Int
      // The containsKey check is needed because getInt returns 0 for an absent key; without it a
      // missing amount would read as a real amount of 0.
      if (bundle.containsKey("amount_int")) {
        __amountInt = bundle.getInt("amount_int")
      } else {
        throw IllegalArgumentException("Required argument \"amount_int\" is missing and does not have an android:defaultValue")
      }
      val __amountFormatted : String?
      if (bundle.containsKey("amount_formatted")) {
        __amountFormatted = bundle.getString("amount_formatted")
        // A key that is present but mapped to null is rejected, because the constructor parameter
        // is non-null.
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
      // As with amount_int, getInt would silently return 0 if the key were absent.
      if (bundle.containsKey("entity_type")) {
        __entityType = bundle.getInt("entity_type")
      } else {
        throw IllegalArgumentException("Required argument \"entity_type\" is missing and does not have an android:defaultValue")
      }
      val __entityId : Long
      // getLong returns 0L for an absent key, so only the containsKey check tells a missing id
      // from an id of 0.
      if (bundle.containsKey("entity_id")) {
        __entityId = bundle.getLong("entity_id")
      } else {
        throw IllegalArgumentException("Required argument \"entity_id\" is missing and does not have an android:defaultValue")
      }
      // Arguments are checked in declaration order, so the exception names the first missing or
      // null argument.
      return CollectPaymentFragmentArgs(__amountInt, __amountFormatted, __currencyCode, __entityType,
          __entityId)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CollectPaymentFragmentArgs
        {
      // Declared nullable because the handle returns boxed values that can be null even when the
      // key exists.
      val __amountInt : Int?
      if (savedStateHandle.contains("amount_int")) {
        __amountInt = savedStateHandle["amount_int"]
        // Primitive-typed arguments cannot hold null, so a stored null fails here rather than when
        // the constructor unboxes it.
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
      // Every null case has thrown by this point, so the nullable locals smart-cast to the
      // non-null constructor types.
      return CollectPaymentFragmentArgs(__amountInt, __amountFormatted, __currencyCode, __entityType,
          __entityId)
    }
  }
}
