/*
 * Protobuf message with a single optional Timer in the "event" oneof, plus a builder and a
 * companion adapter that sizes, writes, reads and redacts it. Decoding reads tag 1 into a Timer
 * and keeps every other tag as raw unknownFields bytes, which encoding then writes back out so
 * unrecognized data survives a round trip. The hash is computed once and cached in the base
 * message.
 */
package com.stripe.proto.model.observability.health.domains.paymentcollection

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.stripe.proto.model.observability.health.metrictype.Timer
import okio.ByteString

public class EndToEndScope(
    @field:WireField(
        tag = 1,
        adapter = "com.stripe.proto.model.observability.health.metrictype.Timer#ADAPTER",
        jsonName = "paymentCollection",
        oneofName = "event"
    )
    public val payment_collection: Timer? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<EndToEndScope, EndToEndScope.Builder>(ADAPTER, unknownFields) {
    /**
     * Copies the unknown fields along with the Timer, so building the result gives a message equal
     * to this one.
     */
    override fun newBuilder(): Builder {
        val builder = Builder()
        builder.payment_collection = payment_collection
        builder.addUnknownFields(unknownFields)
        return builder
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is EndToEndScope) return false
        // Unknown bytes count toward equality, so two messages with the same Timer but different
        // unrecognized fields are not equal.
        if (unknownFields != other.unknownFields) return false
        if (payment_collection != other.payment_collection) return false
        return true
    }

    override fun hashCode(): Int {
        // Zero means not yet computed, so a message whose real hash is 0 recomputes it on every
        // call. With a null Timer the hash is unknownFields.hashCode() * 37 + 0.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + (payment_collection?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Null fields are left out, so an empty message prints as "EndToEndScope{}".
        if (payment_collection != null) result += """payment_collection=$payment_collection"""
        return result.joinToString(prefix = "EndToEndScope{", separator = ", ", postfix = "}")
    }

    public fun copy(payment_collection: Timer? = this.payment_collection, unknownFields: ByteString =
            this.unknownFields): EndToEndScope = EndToEndScope(payment_collection, unknownFields)

    public class Builder : Message.Builder<EndToEndScope, Builder>() {
        @JvmField
        public var payment_collection: Timer? = null

        override fun build(): EndToEndScope = EndToEndScope(
                payment_collection = payment_collection,
                unknownFields = buildUnknownFields()
        )

        public fun payment_collection(payment_collection: Timer?): Builder = apply {
            this.payment_collection = payment_collection
        }
    }

    public companion object {
        @JvmField
        public val ADAPTER: ProtoAdapter<EndToEndScope> = object : ProtoAdapter<EndToEndScope>(
            FieldEncoding.LENGTH_DELIMITED,
            EndToEndScope::class,
            "type.googleapis.com/com.stripe.proto.model.observability.health.domains.paymentcollection.EndToEndScope",
            Syntax.PROTO_3,
            null,
            "proto/src/main/proto/com/stripe/terminal/proto/model/observability/health/domains/paymentcollection/paymentcollection_health.proto"
        ) {
            override fun encodedSize(`value`: EndToEndScope): Int {
                var size = value.unknownFields.size
                // A null Timer adds no bytes, so an empty message's size is just the length of its
                // unknown fields.
                size += Timer.ADAPTER.encodedSizeWithTag(1, value.payment_collection)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: EndToEndScope) {
                Timer.ADAPTER.encodeWithTag(writer, 1, value.payment_collection)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer builds output from the end backwards, so writing unknownFields
            // first still places them after tag 1, the same byte order as the forward encoder.
            override fun encode(writer: ReverseProtoWriter, `value`: EndToEndScope) {
                writer.writeBytes(value.unknownFields)
                Timer.ADAPTER.encodeWithTag(writer, 1, value.payment_collection)
            }

            override fun decode(reader: ProtoReader): EndToEndScope {
                var payment_collection: Timer? = null
                // If tag 1 appears more than once, each read overwrites the last, so the final
                // occurrence wins. Every other tag is stored in the returned unknown bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> payment_collection = Timer.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return EndToEndScope(
                    payment_collection = payment_collection,
                    unknownFields = unknownFields
                )
            }

            // Unknown fields are discarded because they cannot be checked for sensitive data, and
            // a null Timer stays null.
            override fun redact(`value`: EndToEndScope): EndToEndScope = value.copy(
                payment_collection = value.payment_collection?.let(Timer.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }

        /**
         * Fixed value for Java serialization of the message class.
         */
        private const val serialVersionUID: Long = 0L
    }
}
