/*
 * Defines an immutable proto3 message holding an analytics event type, a reader identifier, an
 * optional timestamp and a string-to-string tag map, together with a mutable Builder and a Wire
 * ProtoAdapter. Instances come from the constructor, from Builder.build() or from ADAPTER.decode,
 * and each of these paths ends in the same constructor, which copies the tags. The adapter writes
 * fields by tag number, skipping any that equal their proto3 default, and keeps tags it does not
 * recognize as raw unknownFields bytes. Those bytes take part in equality, hashing and
 * re-encoding, so unrecognized data survives a decode and encode round trip.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import com.stripe.proto.model.common.InstantPb
import okio.ByteString

/**
 * Each WireField marked OMIT_IDENTITY is left out of the encoding when it holds its default value:
 * the INVALID enum constant, the empty string, or null.
 */
class AnalyticsEvent(
    @field:WireField(
        tag = 1,
        label = WireField.Label.OMIT_IDENTITY,
        adapter = "com.stripe.proto.api.gator.AnalyticsEventType#ADAPTER",
        jsonName = "eventType"
    )
    @JvmField
    val event_type: AnalyticsEventType = AnalyticsEventType.ANALYTICS_EVENT_TYPE_INVALID,
    @field:WireField(
        tag = 2,
        label = WireField.Label.OMIT_IDENTITY,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        jsonName = "readerUuid"
    )
    @JvmField
    val reader_uuid: String = "",
    @field:WireField(
        tag = 3,
        label = WireField.Label.OMIT_IDENTITY,
        adapter = "com.stripe.proto.model.common.InstantPb#ADAPTER"
    )
    @JvmField
    val instant: InstantPb? = null,
    tags: Map<String, String> = emptyMap(),
    unknownFields: ByteString = ByteString.EMPTY
) : Message<AnalyticsEvent, AnalyticsEvent.Builder>(ADAPTER, unknownFields) {
  /**
   * Tags is declared in the body rather than as a constructor property so the constructor argument
   * can be copied into an immutable map, and later changes to the caller's map cannot alter the
   * message.
   */
  @field:WireField(
      tag = 4,
      keyAdapter = "com.squareup.wire.ProtoAdapter#STRING",
      adapter = "com.squareup.wire.ProtoAdapter#STRING"
  )
  @JvmField
  val tags: Map<String, String> = immutableCopyOf("tags", tags)

  /**
   * Copies every field plus unknownFields, so calling build() on the result yields a message equal
   * to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.event_type = event_type
    builder.reader_uuid = reader_uuid
    builder.instant = instant
    builder.tags = tags
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Compares unknownFields as well, so two events that differ only in unrecognized encoded data
   * are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AnalyticsEvent) return false
    if (unknownFields != other.unknownFields) return false
    if (event_type != other.event_type) return false
    if (reader_uuid != other.reader_uuid) return false
    if (instant != other.instant) return false
    if (tags != other.tags) return false
    return true
  }

  /**
   * The hash is cached in the base Message's hashCode field, where 0 means not yet computed, so a
   * hash that really comes out as 0 is recomputed on each call. The multiplier 37 mixes each field
   * into the running result in a fixed order.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + event_type.hashCode()
      result = result * 37 + reader_uuid.hashCode()
      result = result * 37 + (instant?.hashCode() ?: 0)
      result = result * 37 + tags.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Event_type and reader_uuid are always printed, with reader_uuid passed through sanitize, while
   * instant and tags appear only when non-null or non-empty.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """event_type=$event_type"""
    result += """reader_uuid=${sanitize(reader_uuid)}"""
    if (instant != null) result += """instant=$instant"""
    if (tags.isNotEmpty()) result += """tags=$tags"""
    return result.joinToString(prefix = "AnalyticsEvent{", separator = ", ", postfix = "}")
  }

  /**
   * By default the copy keeps this message's unknownFields, so unrecognized data carries over
   * unless a caller passes a replacement.
   */
  fun copy(
    event_type: AnalyticsEventType = this.event_type,
    reader_uuid: String = this.reader_uuid,
    instant: InstantPb? = this.instant,
    tags: Map<String, String> = this.tags,
    unknownFields: ByteString = this.unknownFields
  ): AnalyticsEvent = AnalyticsEvent(event_type, reader_uuid, instant, tags, unknownFields)

  /**
   * Fields start at the same defaults as the message, and each setter returns the builder so calls
   * can be chained before build().
   */
  class Builder : Message.Builder<AnalyticsEvent, Builder>() {
    @JvmField
    var event_type: AnalyticsEventType = AnalyticsEventType.ANALYTICS_EVENT_TYPE_INVALID

    @JvmField
    var reader_uuid: String = ""

    @JvmField
    var instant: InstantPb? = null

    @JvmField
    var tags: Map<String, String> = emptyMap()

    fun event_type(event_type: AnalyticsEventType): Builder {
      this.event_type = event_type
      return this
    }

    fun reader_uuid(reader_uuid: String): Builder {
      this.reader_uuid = reader_uuid
      return this
    }

    fun instant(instant: InstantPb?): Builder {
      this.instant = instant
      return this
    }

    fun tags(tags: Map<String, String>): Builder {
      this.tags = tags
      return this
    }

    override fun build(): AnalyticsEvent = AnalyticsEvent(
        event_type = event_type,
        reader_uuid = reader_uuid,
        instant = instant,
        tags = tags,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AnalyticsEvent> = object : ProtoAdapter<AnalyticsEvent>(
      FieldEncoding.LENGTH_DELIMITED, 
      AnalyticsEvent::class, 
      "type.googleapis.com/com.stripe.proto.api.gator.AnalyticsEvent", 
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminal/terminal/pub/api/gator/gator_service.proto"
    ) {
      // Tag 4 is encoded as a protobuf map, where each key-value pair is written as its own
      // length-delimited entry under that tag.
      private val tagsAdapter: ProtoAdapter<Map<String, String>> by lazy {
          ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING)
      }

      // This must skip exactly the fields that encode skips, or the reported size will not match
      // the bytes written. For example, an event with only reader_uuid "ab" adds 1 key byte, 1
      // length byte and 2 data bytes, giving 4 plus the size of unknownFields.
      override fun encodedSize(value: AnalyticsEvent): Int {
        var result = value.unknownFields.size
        if (value.event_type != AnalyticsEventType.ANALYTICS_EVENT_TYPE_INVALID) result += AnalyticsEventType.ADAPTER.encodedSizeWithTag(1, value.event_type)
        if (value.reader_uuid != "") result += ProtoAdapter.STRING.encodedSizeWithTag(2, value.reader_uuid)
        if (value.instant != null) result += InstantPb.ADAPTER.encodedSizeWithTag(3, value.instant)
        result += tagsAdapter.encodedSizeWithTag(4, value.tags)
        return result
      }

      override fun encode(writer: ProtoWriter, value: AnalyticsEvent) {
        if (value.event_type != AnalyticsEventType.ANALYTICS_EVENT_TYPE_INVALID) AnalyticsEventType.ADAPTER.encodeWithTag(writer, 1, value.event_type)
        if (value.reader_uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reader_uuid)
        if (value.instant != null) InstantPb.ADAPTER.encodeWithTag(writer, 3, value.instant)
        tagsAdapter.encodeWithTag(writer, 4, value.tags)
        writer.writeBytes(value.unknownFields)
      }

      // A ReverseProtoWriter builds its output from the end backward, so fields are written in the
      // reverse of the forward encode order to produce the same bytes.
      override fun encode(writer: ReverseProtoWriter, value: AnalyticsEvent) {
        writer.writeBytes(value.unknownFields)
        tagsAdapter.encodeWithTag(writer, 4, value.tags)
        if (value.instant != null) InstantPb.ADAPTER.encodeWithTag(writer, 3, value.instant)
        if (value.reader_uuid != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.reader_uuid)
        if (value.event_type != AnalyticsEventType.ANALYTICS_EVENT_TYPE_INVALID) AnalyticsEventType.ADAPTER.encodeWithTag(writer, 1, value.event_type)
      }

      override fun decode(reader: ProtoReader): AnalyticsEvent {
        // Locals start at the defaults, so any field missing from the input decodes to its default
        // value.
        var event_type: AnalyticsEventType = AnalyticsEventType.ANALYTICS_EVENT_TYPE_INVALID
        var reader_uuid: String = ""
        var instant: InstantPb? = null
        val tags: MutableMap<String, String> = mutableMapOf()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              event_type = AnalyticsEventType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // Unknown enum values are kept as unknown varint fields
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If a scalar tag appears more than once in the input, the last value read replaces
            // the earlier ones.
            2 -> reader_uuid = ProtoAdapter.STRING.decode(reader)
            3 -> instant = InstantPb.ADAPTER.decode(reader)
            // Each entry read under tag 4 is merged into the map, so a key that repeats keeps its
            // last value.
            4 -> tags.putAll(tagsAdapter.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return AnalyticsEvent(
          event_type = event_type,
          reader_uuid = reader_uuid,
          instant = instant,
          tags = tags,
          unknownFields = unknownFields
        )
      }

      // Instant is redacted through its own adapter and unknownFields is dropped, while
      // event_type, reader_uuid and tags are kept unchanged.
      override fun redact(value: AnalyticsEvent): AnalyticsEvent = value.copy(
        instant = value.instant?.let(InstantPb.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
