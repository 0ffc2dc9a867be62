/*
 * Holds a list of analytics events as a proto3 message with one repeated field, tag 1, and
 * converts it to and from bytes through the companion ADAPTER. The constructor, copy and
 * Builder.build all create instances through the constructor, which stores the list through
 * immutableCopyOf. Decoding collects every tag-1 entry in arrival order and keeps any other tag as
 * unknown-field bytes. Encoding writes those bytes back after the events, so they survive a round
 * trip. redact clears the unknown fields and redacts each event through its own adapter.
 */
package com.stripe.proto.api.gator

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.checkElementsNotNull
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import okio.ByteString

// Contains: ReportAnalyticsRequest
public class ReportAnalyticsRequest(
  events: List<AnalyticsEvent> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ReportAnalyticsRequest, ReportAnalyticsRequest.Builder>(ADAPTER, unknownFields) {
  /**
   * As a repeated message field, each event is written as its own tag-1 entry, so an empty list
   * writes nothing.
   */
  @field:WireField(
    tag = 1,
    adapter = "com.stripe.proto.api.gator.AnalyticsEvent#ADAPTER",
    label = WireField.Label.REPEATED,
  )
  @JvmField
  public val events: List<AnalyticsEvent> = immutableCopyOf("events", events)

  override fun newBuilder(): Builder {
    val builder = Builder()
    // The list is handed over as is; build passes it back through the constructor's
    // immutableCopyOf.
    builder.events = events
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ReportAnalyticsRequest) return false
    // Unknown fields count toward equality, so two requests with the same events but different
    // unknown bytes are unequal.
    if (unknownFields != other.unknownFields) return false
    if (events != other.events) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, and 0 means not yet computed. For example, an
    // unknownFields hash h and an events hash e give h*37+e.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + events.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // An empty list is left out, which gives "ReportAnalyticsRequest{}".
    if (events.isNotEmpty()) result += """events=$events"""
    return result.joinToString(prefix = "ReportAnalyticsRequest{", separator = ", ", postfix = "}")
  }

  public fun copy(events: List<AnalyticsEvent> = this.events, unknownFields: ByteString =
      this.unknownFields): ReportAnalyticsRequest = ReportAnalyticsRequest(events, unknownFields)

  public class Builder : Message.Builder<ReportAnalyticsRequest, Builder>() {
    @JvmField
    public var events: List<AnalyticsEvent> = emptyList()

    public fun events(events: List<AnalyticsEvent>): Builder {
      // Rejects a list that contains null elements before storing it.
      checkElementsNotNull(events)
      this.events = events
      return this
    }

    override fun build(): ReportAnalyticsRequest = ReportAnalyticsRequest(
      events = events,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ReportAnalyticsRequest> = object : ProtoAdapter<ReportAnalyticsRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      ReportAnalyticsRequest::class, 
      "type.googleapis.com/com.stripe.proto.api.gator.ReportAnalyticsRequest",
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminal/terminal/pub/api/gator/gator_service.proto"
    ) {
      override fun encodedSize(`value`: ReportAnalyticsRequest): Int {
        var size = value.unknownFields.size
        // Each event adds its tag, length prefix and encoded body, and the unknown bytes are
        // counted at their raw size.
        size += AnalyticsEvent.ADAPTER.asRepeated().encodedSizeWithTag(1, value.events)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ReportAnalyticsRequest) {
        AnalyticsEvent.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: ReportAnalyticsRequest) {
        // The reverse writer fills the buffer from the end, so writing the unknown bytes first
        // places them after the events, the same layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        AnalyticsEvent.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
      }

      override fun decode(reader: ProtoReader): ReportAnalyticsRequest {
        val events = mutableListOf<AnalyticsEvent>()
        // forEachTag reads fields until the message ends and returns the bytes that
        // readUnknownField kept for unrecognised tags.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> events.add(AnalyticsEvent.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return ReportAnalyticsRequest(
          events = events,
          unknownFields = unknownFields
        )
      }

      // Unknown bytes are dropped because their content cannot be inspected for sensitive data.
      override fun redact(`value`: ReportAnalyticsRequest): ReportAnalyticsRequest = value.copy(
        events = value.events.redactElements(AnalyticsEvent.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
