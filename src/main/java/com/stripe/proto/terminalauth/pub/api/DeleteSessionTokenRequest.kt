/*
 * Models a proto3 request carrying one string, unsharded_device_id, at tag 1, together with a
 * builder and a companion ADAPTER that handles size, encoding, decoding and redaction. Under
 * proto3 identity rules an empty string is treated as unset: it is skipped when writing and
 * restored as the default when reading. Tags other than 1 are preserved as raw bytes and written
 * back after the id, so data from newer schemas round-trips. equals and hashCode both fold in
 * those bytes, and the hash is cached on first use.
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
 * Request to delete an existing session token
 */
public class DeleteSessionTokenRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "unshardedDeviceId",
  )
  public val unsharded_device_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<DeleteSessionTokenRequest, DeleteSessionTokenRequest.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Hidden from Kotlin, this gives Java callers a Builder preloaded with the id and the kept
   * unknown bytes.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.unsharded_device_id = unsharded_device_id
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two requests with the same id are unequal if one carried unrecognised fields the other lacks.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteSessionTokenRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (unsharded_device_id != other.unsharded_device_id) return false
    return true
  }

  /**
   * The hash is computed once and stored in super.hashCode, where 0 means pending. The value is
   * unknownFields.hashCode() * 37 + unsharded_device_id.hashCode(), so an empty id with no unknown
   * bytes hashes to 0 and is recomputed each time.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + unsharded_device_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * The id is always listed, including when empty, after passing through Wire's sanitize.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """unsharded_device_id=${sanitize(unsharded_device_id)}"""
    return result.joinToString(prefix = "DeleteSessionTokenRequest{", separator = ", ", postfix =
        "}")
  }

  /**
   * Creates a new [DeleteSessionTokenRequest] using this [DeleteSessionTokenRequest] as a base.
   */
  public fun copy(unsharded_device_id: String = this.unsharded_device_id, unknownFields: ByteString =
      this.unknownFields): DeleteSessionTokenRequest =
      DeleteSessionTokenRequest(unsharded_device_id, unknownFields)

  /**
   * build() combines the current id with the accumulated unknown bytes into an immutable request;
   * leaving the id at "" produces an empty encoding apart from any unknown bytes.
   */
  public class Builder : Message.Builder<DeleteSessionTokenRequest, Builder>() {
    @JvmField
    public var unsharded_device_id: String = ""

    public fun unsharded_device_id(unsharded_device_id: String): Builder = apply {
      this.unsharded_device_id = unsharded_device_id
    }

    public override fun build(): DeleteSessionTokenRequest = DeleteSessionTokenRequest(
      unsharded_device_id = unsharded_device_id,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<DeleteSessionTokenRequest> = object :
        ProtoAdapter<DeleteSessionTokenRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      DeleteSessionTokenRequest::class, 
      "type.googleapis.com/com.stripe.terminalauth.pub.api.DeleteSessionTokenRequest", 
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminalauth/pub/api/authentication_service.proto"
    ) {
      // The size is 0 plus the unknown bytes when the id is empty; otherwise it adds tag, length
      // prefix and UTF-8 body. A 3-byte id adds 1 + 1 + 3 = 5.
      public override fun encodedSize(`value`: DeleteSessionTokenRequest): Int {
        var size = value.unknownFields.size
        if (value.unsharded_device_id != "") size +=
            ProtoAdapter.STRING.encodedSizeWithTag(1, value.unsharded_device_id)
        return size
      }

      // The id goes before the unknown bytes, using the same empty check as encodedSize so the
      // declared length matches what is written.
      public override fun encode(writer: ProtoWriter, `value`: DeleteSessionTokenRequest): Unit {
        if (value.unsharded_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.unsharded_device_id)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so writing unknown bytes first leaves them after the id in
      // the finished buffer.
      public override fun encode(writer: ReverseProtoWriter,
          `value`: DeleteSessionTokenRequest): Unit {
        writer.writeBytes(value.unknownFields)
        if (value.unsharded_device_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.unsharded_device_id)
      }

      // When tag 1 occurs several times, the final value replaces earlier ones; unmatched tags are
      // read and kept as unknown fields.
      public override fun decode(reader: ProtoReader): DeleteSessionTokenRequest {
        var unsharded_device_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> unsharded_device_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return DeleteSessionTokenRequest(
          unsharded_device_id = unsharded_device_id,
          unknownFields = unknownFields
        )
      }

      // Redaction here only strips unknown bytes and leaves unsharded_device_id as it was.
      public override fun redact(`value`: DeleteSessionTokenRequest): DeleteSessionTokenRequest =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
