/*
 * Carries a single string, the unsharded device id under tag 1, as a proto3 response message.
 * newBuilder copies the id and unknown bytes into a Builder, and build() turns them back into an
 * immutable message; copy does the same in one step. The ADAPTER writes the id only when it is
 * non-empty and appends any unrecognised bytes kept from decoding. Fields outside this schema
 * therefore survive a read followed by a write.
 */
package com.stripe.proto.terminalauth.pub.api

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import okio.ByteString

class VerifySessionTokenResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "unshardedDeviceId"
  )
  @JvmField
  val unsharded_device_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<VerifySessionTokenResponse, VerifySessionTokenResponse.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.unsharded_device_id = unsharded_device_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes are compared before the id, and both must match.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is VerifySessionTokenResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (unsharded_device_id != other.unsharded_device_id) return false
    return true
  }

  override fun hashCode(): Int {
    // Reuses the cached hash in super.hashCode when it is non-zero; otherwise it computes the
    // unknownFields hash * 37 + the id hash and stores the result.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + unsharded_device_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unknown fields are not printed; only the id appears.
    result += """unsharded_device_id=${sanitize(unsharded_device_id)}"""
    return result.joinToString(prefix = "VerifySessionTokenResponse{", separator = ", ", postfix = "}")
  }

  fun copy(unsharded_device_id: String = this.unsharded_device_id, unknownFields: ByteString =
      this.unknownFields): VerifySessionTokenResponse = VerifySessionTokenResponse(unsharded_device_id,
      unknownFields)

  class Builder : Message.Builder<VerifySessionTokenResponse, Builder>() {
    @JvmField
    var unsharded_device_id: String = ""

    override fun build(): VerifySessionTokenResponse = VerifySessionTokenResponse(
      unsharded_device_id = unsharded_device_id,
      unknownFields = buildUnknownFields()
    )

    fun unsharded_device_id(unsharded_device_id: String): Builder {
      this.unsharded_device_id = unsharded_device_id
      return this
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<VerifySessionTokenResponse> = object :
        ProtoAdapter<VerifySessionTokenResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      VerifySessionTokenResponse::class, 
      "type.googleapis.com/com.stripe.terminalauth.pub.api.VerifySessionTokenResponse", 
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminalauth/pub/api/authentication_service.proto"
    ) {
      override fun encodedSize(`value`: VerifySessionTokenResponse): Int {
        var size = value.unknownFields.size
        // An empty id contributes zero bytes, so a message with no id and no unknown fields has
        // size 0 and encodes to nothing.
        if (value.unsharded_device_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.unsharded_device_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: VerifySessionTokenResponse) {
        if (value.unsharded_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.unsharded_device_id)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes go in first because the reverse writer prepends, which leaves them after tag
      // 1 in the final output, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: VerifySessionTokenResponse) {
        writer.writeBytes(value.unknownFields)
        if (value.unsharded_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.unsharded_device_id)
      }

      override fun decode(reader: ProtoReader): VerifySessionTokenResponse {
        var unsharded_device_id: String = ""
        // If tag 1 is read more than once, the last value is kept; any other tag is stored raw in
        // unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> unsharded_device_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return VerifySessionTokenResponse(
          unsharded_device_id = unsharded_device_id,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared; the id survives redaction.
      override fun redact(`value`: VerifySessionTokenResponse): VerifySessionTokenResponse =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
