/*
 * Models a proto3 request whose only known field is an optional DeviceInfo at tag 1, and pairs it
 * with a builder and a companion ADAPTER that sizes, encodes, decodes and redacts it. Decoding
 * puts tag 1 into device_info and keeps every other tag as raw unknown-field bytes. Encoding
 * writes those bytes back after the known field, so unrecognised data survives a round trip.
 * equals and hashCode cover both device_info and those bytes, and hashCode caches its result in
 * the base class.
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
import com.stripe.proto.model.common.DeviceInfo
import okio.ByteString

/**
 * Request to get an authentication token
 */
public class CreateOrGetSessionRequest(
  @field:WireField(
    tag = 1,
    adapter = "com.stripe.proto.model.common.DeviceInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "deviceInfo",
  )
  public val device_info: DeviceInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CreateOrGetSessionRequest, CreateOrGetSessionRequest.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  /**
   * Hidden from Kotlin callers, this copies device_info and the kept unknown bytes into a fresh
   * Builder, so Java code can change fields and rebuild without losing unrecognised data.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.device_info = device_info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * A decoded message that carried an extra unrecognised tag is not equal to one built with the
   * same device_info, because the unknown bytes are compared too.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CreateOrGetSessionRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (device_info != other.device_info) return false
    return true
  }

  /**
   * Zero in super.hashCode means not yet computed, so a result that is itself 0 is recomputed on
   * every call. With null device_info the result is unknownFields.hashCode() * 37 + 0.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (device_info?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  /**
   * A null device_info is left out entirely, so an empty request prints as
   * CreateOrGetSessionRequest{}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (device_info != null) result += """device_info=$device_info"""
    return result.joinToString(prefix = "CreateOrGetSessionRequest{", separator = ", ", postfix =
        "}")
  }

  /**
   * Creates a new [CreateOrGetSessionRequest] using this [CreateOrGetSessionRequest] as a base.
   */
  public fun copy(device_info: DeviceInfo? = this.device_info, unknownFields: ByteString =
      this.unknownFields): CreateOrGetSessionRequest =
      CreateOrGetSessionRequest(device_info, unknownFields)

  /**
   * Mutable and not shared with the message; build() snapshots the current device_info and the
   * unknown bytes gathered so far into a new immutable request.
   */
  public class Builder : Message.Builder<CreateOrGetSessionRequest, Builder>() {
    @JvmField
    public var device_info: DeviceInfo? = null

    public fun device_info(device_info: DeviceInfo?): Builder = apply {
      this.device_info = device_info
    }

    public override fun build(): CreateOrGetSessionRequest = CreateOrGetSessionRequest(
      device_info = device_info,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CreateOrGetSessionRequest> = object :
        ProtoAdapter<CreateOrGetSessionRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      CreateOrGetSessionRequest::class, 
      "type.googleapis.com/com.stripe.terminalauth.pub.api.CreateOrGetSessionRequest", 
      Syntax.PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminalauth/pub/api/authentication_service.proto"
    ) {
      // This must agree with encode: unknown bytes plus tag, length and body of device_info only
      // when it is non-null, so a null field adds 0.
      public override fun encodedSize(`value`: CreateOrGetSessionRequest): Int {
        var size = value.unknownFields.size
        if (value.device_info != null) size += DeviceInfo.ADAPTER.encodedSizeWithTag(1,
            value.device_info)
        return size
      }

      // Forward writer order is known field first, then the kept unknown bytes.
      public override fun encode(writer: ProtoWriter, `value`: CreateOrGetSessionRequest): Unit {
        if (value.device_info != null) DeviceInfo.ADAPTER.encodeWithTag(writer, 1, value.device_info)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so the steps run in the opposite order to produce
      // the same byte layout as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: CreateOrGetSessionRequest):
          Unit {
        writer.writeBytes(value.unknownFields)
        if (value.device_info != null) DeviceInfo.ADAPTER.encodeWithTag(writer, 1, value.device_info)
      }

      // If tag 1 appears more than once, each occurrence overwrites the previous one, so the last
      // one wins. Tags absent from the input leave device_info null.
      public override fun decode(reader: ProtoReader): CreateOrGetSessionRequest {
        var device_info: DeviceInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> device_info = DeviceInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CreateOrGetSessionRequest(
          device_info = device_info,
          unknownFields = unknownFields
        )
      }

      // Nested data is redacted through DeviceInfo's own adapter. Unknown bytes are dropped
      // because their contents cannot be classified.
      public override fun redact(`value`: CreateOrGetSessionRequest): CreateOrGetSessionRequest =
          value.copy(
        device_info = value.device_info?.let(DeviceInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
