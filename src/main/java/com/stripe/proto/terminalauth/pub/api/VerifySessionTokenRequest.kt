/*
 * Carries two strings, an unsharded device id and a session token, as a proto3 message under tags
 * 1 and 2. Instances are immutable, and changes go through copy or through newBuilder, which seeds
 * a Builder with the current values so that build() returns an equal message. The ADAPTER turns
 * instances to and from wire bytes. It skips empty strings on write and restores missing ones as
 * empty on read. Tags it does not recognise are kept as unknownFields and written back after the
 * known ones.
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

class VerifySessionTokenRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "unshardedDeviceId"
  )
  @JvmField
  val unsharded_device_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "sessionToken"
  )
  @JvmField
  val session_token: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<VerifySessionTokenRequest, VerifySessionTokenRequest.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.unsharded_device_id = unsharded_device_id
    builder.session_token = session_token
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is VerifySessionTokenRequest) return false
    // Unknown fields count toward equality, so two requests with the same strings but different
    // unrecognised bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (unsharded_device_id != other.unsharded_device_id) return false
    if (session_token != other.session_token) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode holds the cached hash, with 0 meaning not yet computed; a message whose real
    // hash is 0 is therefore recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each field is mixed in with the multiplier 37, in the same order that equals compares
      // them.
      result = result * 37 + unsharded_device_id.hashCode()
      result = result * 37 + session_token.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """unsharded_device_id=${sanitize(unsharded_device_id)}"""
    result += """session_token=${sanitize(session_token)}"""
    return result.joinToString(prefix = "VerifySessionTokenRequest{", separator = ", ", postfix = "}")
  }

  fun copy(
    unsharded_device_id: String = this.unsharded_device_id,
    session_token: String = this.session_token,
    unknownFields: ByteString = this.unknownFields
  ): VerifySessionTokenRequest = VerifySessionTokenRequest(unsharded_device_id, session_token, unknownFields)

  class Builder : Message.Builder<VerifySessionTokenRequest, Builder>() {
    @JvmField
    var unsharded_device_id: String = ""

    @JvmField
    var session_token: String = ""

    override fun build(): VerifySessionTokenRequest = VerifySessionTokenRequest(
      unsharded_device_id = unsharded_device_id,
      session_token = session_token,
      unknownFields = buildUnknownFields()
    )

    // Setters return the Builder so calls can be chained before build().
    fun unsharded_device_id(unsharded_device_id: String): Builder {
      this.unsharded_device_id = unsharded_device_id
      return this
    }

    fun session_token(session_token: String): Builder {
      this.session_token = session_token
      return this
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<VerifySessionTokenRequest> = object : ProtoAdapter<VerifySessionTokenRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      VerifySessionTokenRequest::class, 
      "type.googleapis.com/com.stripe.terminalauth.pub.api.VerifySessionTokenRequest", 
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminalauth/pub/api/authentication_service.proto"
    ) {
      override fun encodedSize(`value`: VerifySessionTokenRequest): Int {
        var size = value.unknownFields.size
        // A field equal to "" adds nothing, matching encode, which also skips it. For example,
        // unsharded_device_id "abc" adds 5 bytes: one key byte for tag 1, one length byte and
        // three data bytes.
        if (value.unsharded_device_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.unsharded_device_id)
        if (value.session_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.session_token)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: VerifySessionTokenRequest) {
        if (value.unsharded_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.unsharded_device_id)
        if (value.session_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.session_token)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so items go in last to first: unknown
      // bytes, then tag 2, then tag 1. This gives the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: VerifySessionTokenRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.session_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.session_token)
        if (value.unsharded_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.unsharded_device_id)
      }

      override fun decode(reader: ProtoReader): VerifySessionTokenRequest {
        var unsharded_device_id: String = ""
        var session_token: String = ""
        // If a tag repeats, the later value overwrites the earlier one. Absent tags leave the ""
        // default, so an omitted field and an empty one decode alike.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> unsharded_device_id = ProtoAdapter.STRING.decode(reader)
            2 -> session_token = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return VerifySessionTokenRequest(
          unsharded_device_id = unsharded_device_id,
          session_token = session_token,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is cleared; both declared strings are kept as they are.
      override fun redact(`value`: VerifySessionTokenRequest): VerifySessionTokenRequest = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
