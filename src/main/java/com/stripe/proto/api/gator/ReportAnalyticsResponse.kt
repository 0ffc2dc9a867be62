/*
 * Represents a proto3 message with no declared fields, which carries only unknown-field bytes that
 * ADAPTER reads, measures, writes and redacts. Decoding treats every tag as unknown, so any
 * received content is kept and written back unchanged. Equality, hashing and copy depend only on
 * those bytes, while toString always prints an empty body.
 */
package com.stripe.proto.api.gator

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

// Contains: ReportAnalyticsResponse
public class ReportAnalyticsResponse(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ReportAnalyticsResponse, ReportAnalyticsResponse.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ReportAnalyticsResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is not cached here; it is computed from the unknown bytes on each call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "ReportAnalyticsResponse{}"

  public fun copy(unknownFields: ByteString = this.unknownFields): ReportAnalyticsResponse =
      ReportAnalyticsResponse(unknownFields)

  public class Builder : Message.Builder<ReportAnalyticsResponse, Builder>() {
    override fun build(): ReportAnalyticsResponse = ReportAnalyticsResponse(
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ReportAnalyticsResponse> = object : ProtoAdapter<ReportAnalyticsResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      ReportAnalyticsResponse::class, 
      "type.googleapis.com/com.stripe.proto.api.gator.ReportAnalyticsResponse",
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminal/terminal/pub/api/gator/gator_service.proto"
    ) {
      override fun encodedSize(`value`: ReportAnalyticsResponse): Int {
        // The size is just the unknown byte count, so a plain ReportAnalyticsResponse() encodes to
        // zero bytes.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: ReportAnalyticsResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: ReportAnalyticsResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): ReportAnalyticsResponse {
        // Passing readUnknownField for every tag retains all fields, whatever their number.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return ReportAnalyticsResponse(
          unknownFields = unknownFields
        )
      }

      // With the unknown bytes cleared, the redacted value equals ReportAnalyticsResponse().
      override fun redact(`value`: ReportAnalyticsResponse): ReportAnalyticsResponse = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
