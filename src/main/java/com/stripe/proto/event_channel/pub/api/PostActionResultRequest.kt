/*
 * Defines a proto3 message that carries optional device info and a reader action result, plus a
 * Wire adapter that converts it to and from protobuf wire bytes. Instances are immutable.
 * newBuilder copies the fields and the retained unknown bytes into a mutable Builder, and its
 * build makes a new instance. The companion ADAPTER is handed to the Message superclass and drives
 * size computation, encoding, decoding and redaction, passing each field to the nested type's own
 * adapter. Tags this class does not know are kept as raw bytes, so they survive a decode and
 * re-encode.
 */
package com.stripe.proto.event_channel.pub.api

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.stripe.proto.event_channel.pub.message.ReaderActionResult
import com.stripe.proto.model.common.DeviceInfo
import okio.ByteString

/**
 * Both fields are optional messages. With OMIT_IDENTITY a null field is not written at all, so an
 * instance with neither field set encodes to only its unknown-field bytes.
 */
class PostActionResultRequest(
    @field:WireField(
        tag = 1,
        adapter = "com.stripe.proto.model.common.DeviceInfo#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "deviceInfo"
    )
    val device_info: DeviceInfo? = null,
    @field:WireField(
        tag = 2,
        adapter = "com.stripe.proto.event_channel.pub.message.ReaderActionResult#ADAPTER",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "readerActionResult"
    )
    val reader_action_result: ReaderActionResult? = null,
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PostActionResultRequest, PostActionResultRequest.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.device_info = device_info
        builder.reader_action_result = reader_action_result
        // Carrying the retained unknown bytes over means that build on an untouched builder gives
        // a message equal to this one.
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PostActionResultRequest) return false
        // Because unknownFields is compared, two messages with the same known fields but different
        // retained unknown tags are not equal.
        if (unknownFields != other.unknownFields) return false
        if (device_info != other.device_info) return false
        if (reader_action_result != other.reader_action_result) return false
        return true
    }

    override fun hashCode(): Int {
        // The result is cached in the inherited hashCode field, where 0 means not yet computed. A
        // message whose hash really is 0 is therefore recomputed on every call.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // Each step multiplies by 37 before adding the next field, with null counting as 0, so
            // swapping values between fields changes the hash.
            result = result * 37 + (device_info?.hashCode() ?: 0)
            result = result * 37 + (reader_action_result?.hashCode() ?: 0)
            hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Null fields are left out. A message with only device_info set prints as
        // PostActionResultRequest{device_info=...}, and an empty one prints as
        // PostActionResultRequest{}.
        if (device_info != null) result += """device_info=$device_info"""
        if (reader_action_result != null) result += """reader_action_result=$reader_action_result"""
        return result.joinToString(prefix = "PostActionResultRequest{", separator = ", ", postfix =
                "}")
    }

    fun copy(
        device_info: DeviceInfo? = this.device_info,
        reader_action_result: ReaderActionResult? = this.reader_action_result,
        unknownFields: ByteString = this.unknownFields
    ): PostActionResultRequest = PostActionResultRequest(device_info, reader_action_result,
            unknownFields)

    class Builder : Message.Builder<PostActionResultRequest, Builder>() {
        @JvmField
        var device_info: DeviceInfo? = null

        @JvmField
        var reader_action_result: ReaderActionResult? = null

        fun device_info(device_info: DeviceInfo?): Builder {
            this.device_info = device_info
            return this
        }

        fun reader_action_result(reader_action_result: ReaderActionResult?): Builder {
            this.reader_action_result = reader_action_result
            return this
        }

        override fun build(): PostActionResultRequest = PostActionResultRequest(
            device_info,
            reader_action_result,
            buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PostActionResultRequest> = object :
                ProtoAdapter<PostActionResultRequest>(
            FieldEncoding.LENGTH_DELIMITED,
            PostActionResultRequest::class,
            "type.googleapis.com/com.stripe.event_channel.pub.api.PostActionResultRequest",
            Syntax.PROTO_3,
            null,
            "src/main/proto/com/stripe/event_channel/pub/api/reader_event_api_service.proto"
        ) {
            override fun encodedSize(`value`: PostActionResultRequest): Int {
                var size = value.unknownFields.size
                // encodedSizeWithTag returns 0 for a null value, so when both fields are unset the
                // total is just the count of unknown bytes.
                size += DeviceInfo.ADAPTER.encodedSizeWithTag(1, value.device_info)
                size += ReaderActionResult.ADAPTER.encodedSizeWithTag(2, value.reader_action_result)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: PostActionResultRequest) {
                DeviceInfo.ADAPTER.encodeWithTag(writer, 1, value.device_info)
                ReaderActionResult.ADAPTER.encodeWithTag(writer, 2, value.reader_action_result)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from back to front. Writing the unknown bytes
            // first and tag 1 last therefore gives the same byte order as the forward encode: tag
            // 1, then tag 2, then unknown fields.
            override fun encode(writer: ReverseProtoWriter, `value`: PostActionResultRequest) {
                writer.writeBytes(value.unknownFields)
                ReaderActionResult.ADAPTER.encodeWithTag(writer, 2, value.reader_action_result)
                DeviceInfo.ADAPTER.encodeWithTag(writer, 1, value.device_info)
            }

            override fun decode(reader: ProtoReader): PostActionResultRequest {
                var device_info: DeviceInfo? = null
                var reader_action_result: ReaderActionResult? = null
                // forEachTag reads tags until the message ends and returns the bytes gathered by
                // readUnknownField. If a tag appears again in the input, the later value replaces
                // the one decoded earlier.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> device_info = DeviceInfo.ADAPTER.decode(reader)
                        2 -> reader_action_result = ReaderActionResult.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PostActionResultRequest(
                  device_info = device_info,
                  reader_action_result = reader_action_result,
                  unknownFields = unknownFields
                )
            }

            // Nested messages are redacted through their own adapters, and all retained unknown
            // bytes are dropped.
            override fun redact(`value`: PostActionResultRequest): PostActionResultRequest =
                    value.copy(
                device_info = value.device_info?.let(DeviceInfo.ADAPTER::redact),
                reader_action_result = value.reader_action_result?.let(ReaderActionResult.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
