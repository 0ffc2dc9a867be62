/*
 * Defines an empty proto3 response message whose only state is the unknown-field bytes it keeps,
 * plus a Wire adapter for it. Every tag met while decoding is stored unchanged and written back
 * out by both encoders, so any fields present in the input survive a decode and re-encode. The
 * Builder and copy only move those bytes, and redact discards them.
 */
package com.stripe.proto.event_channel.pub.api

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class PostActionResultResponse(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<PostActionResultResponse, PostActionResultResponse.Builder>(ADAPTER, unknownFields) {
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PostActionResultResponse) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    /**
     * Unlike the request message, this hash is not cached. It is taken straight from
     * unknownFields, which matches equals, so equal messages hash equally.
     */
    override fun hashCode(): Int = unknownFields.hashCode()

    /**
     * With no known fields the list stays empty, so the result is always
     * PostActionResultResponse{} no matter what unknown bytes are held.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        return result.joinToString(prefix = "PostActionResultResponse{", separator = ", ", postfix =
                "}")
    }

    fun copy(unknownFields: ByteString = this.unknownFields): PostActionResultResponse =
            PostActionResultResponse(
        unknownFields)

    class Builder : Message.Builder<PostActionResultResponse, Builder>() {
        override fun build(): PostActionResultResponse = PostActionResultResponse(
            buildUnknownFields()
        )
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PostActionResultResponse> = object :
                ProtoAdapter<PostActionResultResponse>(
            FieldEncoding.LENGTH_DELIMITED,
            PostActionResultResponse::class,
            "type.googleapis.com/com.stripe.event_channel.pub.api.PostActionResultResponse",
            Syntax.PROTO_3,
            null,
            "src/main/proto/com/stripe/event_channel/pub/api/reader_event_api_service.proto"
        ) {
            override fun encodedSize(`value`: PostActionResultResponse): Int {
                // The size is just the count of retained bytes, which is 0 for a message decoded
                // from empty input.
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: PostActionResultResponse) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: PostActionResultResponse) {
                writer.writeBytes(value.unknownFields)
            }

            // Every tag is handed to readUnknownField, so all fields in the input end up in
            // unknownFields.
            override fun decode(reader: ProtoReader): PostActionResultResponse =
                    PostActionResultResponse(
                reader.forEachTag(reader::readUnknownField)
            )

            // Redaction leaves an empty message that is equal to PostActionResultResponse().
            override fun redact(`value`: PostActionResultResponse): PostActionResultResponse =
                    value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
