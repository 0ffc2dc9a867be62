/*
 * Converts ActivateReaderResponse to and from JSON through Moshi, handing each field to a nested
 * adapter fetched when this adapter is built. fromJson reads names into eight locals and clears
 * one mask bit for each name it sees. If every name was seen, it calls the primary constructor.
 * Otherwise it calls Kotlin's defaults constructor by reflection with that mask, so missing fields
 * get their declared defaults.
 */
package com.stripe.stripeterminal.internal.common.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import com.stripe.stripeterminal.internal.common.api.ActivateReaderResponse.AccountReference
import java.lang.reflect.Constructor

public class ActivateReaderResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ActivateReaderResponse>() {
  /**
   * A name's index here is both its case in fromJson and the mask bit it clears, and matches its
   * position in the constructor call.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accountRef", "accountId", "livemode", "readerId",
      "stripeSessionToken", "sdkRpcSessionToken", "readerRpcSessionToken",
      "connectionContextId")

  private val nullableAccountReferenceAdapter: JsonAdapter<AccountReference?> =
      moshi.adapter(AccountReference::class.java, emptySet(), "accountRef")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "accountId")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "livemode")

  @Volatile
  private var constructorRef: Constructor<ActivateReaderResponse>? = null

  public override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("ActivateReaderResponse").append(')') }

  public override fun fromJson(reader: JsonReader): ActivateReaderResponse {
    var result0: AccountReference? = null
    var result1: String? = null
    // Starts at false, not null, because on the reflective path this fills a primitive boolean
    // slot that cannot take null; the mask still lets the default apply.
    var result2: Boolean? = false
    var result3: String? = null
    var result4: String? = null
    var result5: String? = null
    var result6: String? = null
    var result7: String? = null
    // Every bit starts set. For example, if only accountId and livemode appear, bits 1 and 2 are
    // cleared and mask0 ends as 0xFFFFFFF9.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          result0 = nullableAccountReferenceAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
        1 -> {
          result1 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        2 -> {
          // An explicit JSON null for livemode throws here because the property is non-null; only
          // a missing key falls back to the default.
          result2 = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("livemode",
              "livemode", reader)
          mask0 = mask0 and (1 shl 2).inv()
        }
        3 -> {
          result3 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 3).inv()
        }
        4 -> {
          result4 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 4).inv()
        }
        5 -> {
          result5 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          result6 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> {
          result7 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 7).inv()
        }
      }
    }
    reader.endObject()
    // All eight properties were present, so the primary constructor can be used.
    if (mask0 == 0xffffff00.toInt()) {
      return ActivateReaderResponse(result0, result1, result2!!, result3, result4,
          result5, result6, result7)
    } else {
      // The parameter types are the eight fields, the Int mask and Moshi's constructor marker,
      // matching Kotlin's synthetic constructor for default arguments.
      val localConstructor: Constructor<ActivateReaderResponse> = this.constructorRef ?:
          ActivateReaderResponse::class.java.getDeclaredConstructor(AccountReference::class.java,
          String::class.java, Boolean::class.javaPrimitiveType, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // The trailing null fills the marker parameter.
      return localConstructor.newInstance(result0, result1, result2, result3, result4, result5,
          result6, result7, mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: ActivateReaderResponse?) {
    if (value_ == null) {
      // A null value is rejected rather than written as JSON null; wrapping with nullSafe handles
      // nulls before this point.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("accountRef")
    nullableAccountReferenceAdapter.toJson(writer, value_.accountRef)
    writer.name("accountId")
    nullableStringAdapter.toJson(writer, value_.accountId)
    writer.name("livemode")
    booleanAdapter.toJson(writer, value_.livemode)
    writer.name("readerId")
    nullableStringAdapter.toJson(writer, value_.readerId)
    writer.name("stripeSessionToken")
    nullableStringAdapter.toJson(writer, value_.stripeSessionToken)
    // The JSON names sdkRpcSessionToken and readerRpcSessionToken map to the properties
    // rpcSessionToken and readerSessionToken.
    writer.name("sdkRpcSessionToken")
    nullableStringAdapter.toJson(writer, value_.rpcSessionToken)
    writer.name("readerRpcSessionToken")
    nullableStringAdapter.toJson(writer, value_.readerSessionToken)
    writer.name("connectionContextId")
    nullableStringAdapter.toJson(writer, value_.connectionContextId)
    writer.endObject()
  }
}
