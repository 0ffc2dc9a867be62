/*
 * Models a proto3 message with no declared fields, so its only content is the unknown-field bytes
 * it keeps from the wire. The Wire ProtoAdapter decodes every tag into those bytes, then writes
 * them back unchanged, so data from a wider schema survives a round trip. Builder, copy, equality
 * and hashing all carry or compare the same bytes.
 */
package com.stripe.proto.model.observability.health.metrictype

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class Counter(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<Counter, Counter.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    // Copies the kept bytes into the builder so that build() returns a message equal to this one.
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is Counter) return false
    // With no declared fields, equality depends only on the kept unknown-field bytes.
    if (unknownFields != other.unknownFields) return false
    return true
  }

  public override fun hashCode(): Int = unknownFields.hashCode()

  public override fun toString(): String = "Counter{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): Counter = Counter(unknownFields)

  public class Builder : Message.Builder<Counter, Builder>() {
    public override fun build(): Counter = Counter(buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<Counter> = object : ProtoAdapter<Counter>(
      FieldEncoding.LENGTH_DELIMITED, 
      Counter::class, 
      "type.googleapis.com/com.stripe.proto.model.observability.health.metrictype.Counter", 
      Syntax.PROTO_3, 
      null, 
      "proto/src/main/proto/com/stripe/terminal/proto/model/observability/health/metrictype/metric_type_model.proto"
    ) {
      public override fun encodedSize(`value`: Counter): Int {
        var size = 0
        // The size is just the unknown-field byte count, so an empty Counter encodes as zero
        // bytes.
        size += value.unknownFields.size
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: Counter) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, `value`: Counter) {
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): Counter {
        val endToken = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // A tag of -1 marks the end of this message's bytes.
          if (tag == -1) break
          when (tag) {
            else -> {
              // Every tag lands here because no fields are declared, and each field is buffered
              // into the result's unknownFields.
              reader.readUnknownField(tag)
            }
          }
        }
        return Counter(
          unknownFields = reader.endMessageAndGetUnknownFields(endToken),
        )
      }

      // Redaction drops all unknown bytes and leaves an empty Counter.
      public override fun redact(`value`: Counter): Counter = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
