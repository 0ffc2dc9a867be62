/*
 * Declares no fields of its own, so every field in its encoded form is kept as unknown bytes and
 * written back unchanged when re-encoded. Equality, hashing, encoding and size all depend only on
 * those bytes. Builder and copy can only carry or replace them. Redaction throws them all away.
 */
package com.stripe.proto.model.observability.health.domains.bbpos

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class AndroidScope(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AndroidScope, AndroidScope.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AndroidScope) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike messages with fields, the hash is not cached and is computed from the unknown bytes on
   * each call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    val result = mutableListOf<String>()
    // This always prints "AndroidScope{}", because unknown fields are never shown.
    return result.joinToString(prefix = "AndroidScope{", separator = ", ", postfix = "}")
  }

  public fun copy(unknownFields: ByteString = this.unknownFields): AndroidScope = AndroidScope(unknownFields)

  public class Builder : Message.Builder<AndroidScope, Builder>() {
    override fun build(): AndroidScope = AndroidScope(
      unknownFields = buildUnknownFields(),
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<AndroidScope> = object : ProtoAdapter<AndroidScope>(
      FieldEncoding.LENGTH_DELIMITED, 
      AndroidScope::class, 
      "type.googleapis.com/com.stripe.proto.model.observability.health.domains.bbpos.AndroidScope", 
      Syntax.PROTO_3, 
      null, 
      "proto/src/main/proto/com/stripe/terminal/proto/model/observability/health/domains/bbpos/bbpos_health.proto"
    ) {
      override fun encodedSize(`value`: AndroidScope): Int {
        // The unknown bytes are the only thing encode writes, so their length is the whole encoded
        // size.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AndroidScope) {
        writer.writeBytes(value.unknownFields)
      }

      // There is just one chunk to write, so both writer directions produce the same bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: AndroidScope) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): AndroidScope {
        // Every tag goes to readUnknownField, so no field of the input is discarded.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return AndroidScope(
          unknownFields = unknownFields
        )
      }

      // With only unknown fields to drop, redaction always leaves an empty message.
      override fun redact(`value`: AndroidScope): AndroidScope = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
