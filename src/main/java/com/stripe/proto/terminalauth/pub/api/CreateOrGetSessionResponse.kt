/*
 * Models a proto3 response holding one string, session_token, at tag 1, with a Java-style builder
 * and a companion ADAPTER for sizing, encoding, decoding and redaction. Following proto3 identity
 * rules, an empty string is the default and is never written, so decoding a message without tag 1
 * yields "". Unrecognised tags are kept as raw bytes and re-emitted after the token on encode.
 * equals and hashCode include those bytes, and the hash is cached in the base class.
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
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * Response from a request to get an authentication token.
 */
public class CreateOrGetSessionResponse(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "sessionToken",
  )
  public val session_token: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CreateOrGetSessionResponse, CreateOrGetSessionResponse.Builder>(ADAPTER, unknownFields)
    {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Hidden from Kotlin, this seeds a Builder with the token and the kept unknown bytes, so a Java
   * caller can rebuild a changed copy.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.session_token = session_token
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality needs the same token and byte-identical unknown fields; two responses with equal
   * tokens but different unrecognised data are unequal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CreateOrGetSessionResponse) return false
    if (unknownFields != other.unknownFields) return false
    if (session_token != other.session_token) return false
    return true
  }

  /**
   * The hash is cached in super.hashCode, with 0 meaning not computed. The formula is
   * unknownFields.hashCode() * 37 + session_token.hashCode(), and an empty token contributes
   * "".hashCode(), which is 0.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + session_token.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * The token is always printed, even when empty, and passes through Wire's sanitize before being
   * placed in the text.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """session_token=${sanitize(session_token)}"""
    return result.joinToString(prefix = "CreateOrGetSessionResponse{", separator = ", ", postfix =
        "}")
  }

  /**
   * Creates a new [CreateOrGetSessionResponse] using this [CreateOrGetSessionResponse] as a base.
   */
  public fun copy(session_token: String = this.session_token, unknownFields: ByteString =
      this.unknownFields): CreateOrGetSessionResponse =
      CreateOrGetSessionResponse(session_token, unknownFields)

  /**
   * build() pairs the current token with the unknown bytes collected so far; the default token ""
   * encodes to nothing.
   */
  public class Builder : Message.Builder<CreateOrGetSessionResponse, Builder>() {
    @JvmField
    public var session_token: String = ""

    public fun session_token(session_token: String): Builder = apply {
      this.session_token = session_token
    }

    public override fun build(): CreateOrGetSessionResponse = CreateOrGetSessionResponse(
      session_token = session_token,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CreateOrGetSessionResponse> = object :
        ProtoAdapter<CreateOrGetSessionResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      CreateOrGetSessionResponse::class, 
      "type.googleapis.com/com.stripe.terminalauth.pub.api.CreateOrGetSessionResponse", 
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminalauth/pub/api/authentication_service.proto"
    ) {
      // An empty token adds nothing to the size. For example, a five-character ASCII token adds 1
      // tag byte + 1 length byte + 5 = 7.
      public override fun encodedSize(`value`: CreateOrGetSessionResponse): Int {
        var size = value.unknownFields.size
        if (value.session_token != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.session_token)
        return size
      }

      // The token is written before the unknown bytes, and the empty check must match encodedSize
      // or the computed length would be wrong.
      public override fun encode(writer: ProtoWriter, `value`: CreateOrGetSessionResponse): Unit {
        if (value.session_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.session_token)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds from the end, so unknown bytes go first here to land after the
      // token in the final output.
      public override fun encode(writer: ReverseProtoWriter,
          `value`: CreateOrGetSessionResponse): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.session_token != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.session_token)
      }

      // Repeated tag 1 values overwrite one another, so the last one wins. Any other tag is read
      // as unknown and collected into unknownFields.
      public override fun decode(reader: ProtoReader): CreateOrGetSessionResponse {
        var session_token: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> session_token = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CreateOrGetSessionResponse(
          session_token = session_token,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared; session_token is copied through unchanged by this
      // adapter.
      public override fun redact(`value`: CreateOrGetSessionResponse): CreateOrGetSessionResponse =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
