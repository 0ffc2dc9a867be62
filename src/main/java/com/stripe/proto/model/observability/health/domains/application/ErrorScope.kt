/*
 * Holds an optional crash counter, the only member of the "event" oneof, together with any fields
 * this type does not recognise. The class is immutable. Changes go through copy() in Kotlin or
 * through Builder, whose build() gathers the unknown fields collected by addUnknownFields. ADAPTER
 * turns the message to and from protobuf bytes under tag 1. Its encodedSize, both encode overloads
 * and decode must agree on that tag and on where the unknown bytes go.
 */
package com.stripe.proto.model.observability.health.domains.application

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.stripe.proto.model.observability.health.metrictype.Counter
import okio.ByteString

/**
 * Application crash counter.
 */
public class ErrorScope(
  @field:WireField(
    tag = 1,
    adapter = "com.stripe.proto.model.observability.health.metrictype.Counter#ADAPTER",
    oneofName = "event",
  )
  public val crash: Counter? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ErrorScope, ErrorScope.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Copies crash and the unknown fields into a fresh Builder, so build() gives back an equal
   * message. It is hidden from Kotlin callers, who use copy instead.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.crash = crash
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ErrorScope) return false
    // Unknown fields count toward equality, so two messages with the same crash but different
    // unrecognised bytes are unequal.
    if (unknownFields != other.unknownFields) return false
    if (crash != other.crash) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in super.hashCode, and zero means "not computed yet". A message whose
    // real hash is 0 is therefore recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // For example, with an unknown-fields hash h and a null crash, the result is h * 37 + 0.
      result = result * 37 + (crash?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null crash is left out, so an empty message prints as "ErrorScope{}".
    if (crash != null) result += """crash=$crash"""
    return result.joinToString(prefix = "ErrorScope{", separator = ", ", postfix = "}")
  }

  public fun copy(crash: Counter? = this.crash, unknownFields: ByteString = this.unknownFields): ErrorScope = ErrorScope(crash, unknownFields)

  public class Builder : Message.Builder<ErrorScope, Builder>() {
    @JvmField
    public var crash: Counter? = null

    public fun crash(crash: Counter?): Builder {
      this.crash = crash
      return this
    }

    override fun build(): ErrorScope = ErrorScope(
      crash = crash,
      unknownFields = buildUnknownFields(),
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ErrorScope> = object : ProtoAdapter<ErrorScope>(
      FieldEncoding.LENGTH_DELIMITED, 
      ErrorScope::class, 
      "type.googleapis.com/com.stripe.proto.model.observability.health.domains.application.ErrorScope", 
      Syntax.PROTO_3, 
      null, 
      "proto/src/main/proto/com/stripe/terminal/proto/model/observability/health/domains/application/application_health.proto"
    ) {
      override fun encodedSize(`value`: ErrorScope): Int {
        var size = value.unknownFields.size
        // The total is the unknown bytes plus the tagged crash field, which matches what both
        // encode overloads write.
        size += Counter.ADAPTER.encodedSizeWithTag(1, value.crash)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ErrorScope) {
        Counter.ADAPTER.encodeWithTag(writer, 1, value.crash)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills the buffer from the end, so the unknown bytes are written first
      // here and still land after crash, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: ErrorScope) {
        writer.writeBytes(value.unknownFields)
        Counter.ADAPTER.encodeWithTag(writer, 1, value.crash)
      }

      override fun decode(reader: ProtoReader): ErrorScope {
        var crash: Counter? = null
        // forEachTag reads every tag up to the end of the message and returns the bytes that were
        // handed to readUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the value decoded last replaces the earlier ones.
            1 -> crash = Counter.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ErrorScope(
          crash = crash,
          unknownFields = unknownFields
        )
      }

      // Unknown fields are dropped and a present crash is redacted by Counter's own adapter, while
      // a null crash stays null.
      override fun redact(`value`: ErrorScope): ErrorScope = value.copy(
        crash = value.crash?.let(Counter.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
