/*
 * Reads and writes ActivateReaderResponse.AccountReference, whose only JSON field is storeId,
 * using the same mask scheme as the outer adapter. Unknown names are skipped. When storeId is
 * absent, the object is built through the cached reflective defaults constructor so the Kotlin
 * default applies.
 */
package com.stripe.stripeterminal.internal.common.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.`internal`.Util
import java.lang.reflect.Constructor

public class ActivateReaderResponse_AccountReferenceJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ActivateReaderResponse.AccountReference>() {
  private val options: JsonReader.Options = JsonReader.Options.of("storeId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "storeId")

  @Volatile
  private var constructorRef: Constructor<ActivateReaderResponse.AccountReference>? = null

  public override fun toString(): String = buildString(61) {
      append("GeneratedJsonAdapter(").append("ActivateReaderResponse.AccountReference").append(')')
      }

  public override fun fromJson(reader: JsonReader): ActivateReaderResponse.AccountReference {
    var result0: String? = null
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
          result0 = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 0).inv()
        }
      }
    }
    reader.endObject()
    // The only property was present, so the primary constructor can be used.
    if (mask0 == 0xfffffffe.toInt()) {
      return ActivateReaderResponse.AccountReference(result0)
    } else {
      // Looked up once and cached in the volatile constructorRef; the signature is the String
      // field, the Int mask and Moshi's constructor marker.
      val localConstructor: Constructor<ActivateReaderResponse.AccountReference> =
          this.constructorRef ?: ActivateReaderResponse.AccountReference::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // When storeId is absent, result0 is null and mask0 stays -1, so bit 0 remains set and the
      // default replaces the null.
      return localConstructor.newInstance(result0, mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter,
      value_: ActivateReaderResponse.AccountReference?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("storeId")
    nullableStringAdapter.toJson(writer, value_.storeId)
    writer.endObject()
  }
}
