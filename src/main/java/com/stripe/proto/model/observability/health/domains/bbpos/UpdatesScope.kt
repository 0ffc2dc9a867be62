/*
 * Defines a protocol buffers message that declares no fields of its own and carries only the
 * unknown-field bytes it was given. The companion ADAPTER decodes any tag as an unknown field, and
 * writes those bytes back out unchanged when encoding. The builder, copy, equality and hashing all
 * pass through or compare only those bytes, while redaction drops them.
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

class UpdatesScope(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UpdatesScope, UpdatesScope.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpdatesScope) return false
    // With no declared fields, equality depends only on the retained unknown bytes, so two
    // messages built without any bytes are equal.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "UpdatesScope{}"

  fun copy(
    unknownFields: ByteString = this.unknownFields,
  ): UpdatesScope = UpdatesScope(
    unknownFields = unknownFields,
  )

  class Builder : Message.Builder<UpdatesScope, Builder>() {
    override fun build(): UpdatesScope = UpdatesScope(
      buildUnknownFields(),
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UpdatesScope> = object : ProtoAdapter<UpdatesScope>(
      FieldEncoding.LENGTH_DELIMITED,
      UpdatesScope::class,
      "type.googleapis.com/com.stripe.proto.model.observability.health.domains.bbpos.UpdatesScope",
      Syntax.PROTO_3,
      null,
      "proto/src/main/proto/com/stripe/terminal/proto/model/observability/health/domains/bbpos/bbpos_health.proto"
    ) {
      override fun encodedSize(`value`: UpdatesScope): Int {
        // The size is just the retained unknown bytes, so a message with none encodes to zero
        // bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UpdatesScope) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: UpdatesScope) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): UpdatesScope {
        var unknownFields: ByteString
        val token = reader.beginMessage()
        while (true) {
          // No tag is declared here, so each tag is read as unknown and buffered by the reader
          // until nextTag returns -1 at the end of the message.
          when (val tag = reader.nextTag()) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        // This must run after the loop, using the token from beginMessage, to collect every field
        // buffered during the read.
        unknownFields = reader.endMessageAndGetUnknownFields(token)
        return UpdatesScope(
          unknownFields = unknownFields
        )
      }

      // Redaction empties the unknown bytes, so the result equals a freshly built UpdatesScope().
      override fun redact(`value`: UpdatesScope): UpdatesScope = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
