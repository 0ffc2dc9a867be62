/*
 * Represents a protobuf message with no declared fields, so its only content is whatever unknown
 * fields were read off the wire. The ADAPTER decodes every tag as unknown, writes those bytes back
 * unchanged, and reports their byte count as the encoded size. A payload carrying fields from a
 * newer schema therefore round-trips intact. Equality, hashing and copy all rest on that single
 * unknownFields value.
 */
package com.stripe.proto.terminalauth.pub.api

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class DeleteSessionTokenResponse(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DeleteSessionTokenResponse, DeleteSessionTokenResponse.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteSessionTokenResponse) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * The hash is recomputed from the unknown bytes on each call rather than cached in
   * super.hashCode.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Unknown fields are left out, so every instance prints the same text even when equals reports
   * two of them different.
   */
  override fun toString(): String = "DeleteSessionTokenResponse{}"

  fun copy(unknownFields: ByteString = this.unknownFields): DeleteSessionTokenResponse =
      DeleteSessionTokenResponse(unknownFields)

  class Builder : Message.Builder<DeleteSessionTokenResponse, Builder>() {
    override fun build(): DeleteSessionTokenResponse = DeleteSessionTokenResponse(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DeleteSessionTokenResponse> = object : ProtoAdapter<DeleteSessionTokenResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      DeleteSessionTokenResponse::class, 
      "type.googleapis.com/com.stripe.terminalauth.pub.api.DeleteSessionTokenResponse", 
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminalauth/pub/api/authentication_service.proto"
    ) {
      override fun encodedSize(`value`: DeleteSessionTokenResponse): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: DeleteSessionTokenResponse) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: DeleteSessionTokenResponse) {
        writer.writeBytes(value.unknownFields)
      }

      // Every tag, whatever its number, is read as an unknown field; an empty input yields an
      // instance with empty unknownFields.
      override fun decode(reader: ProtoReader): DeleteSessionTokenResponse {
        val unknownFields = reader.forEachTag { tag ->
          reader.readUnknownField(tag)
        }
        return DeleteSessionTokenResponse(
          unknownFields = unknownFields
        )
      }

      // Redaction drops the unknown bytes, so the result equals a freshly constructed empty
      // response.
      override fun redact(`value`: DeleteSessionTokenResponse): DeleteSessionTokenResponse = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
