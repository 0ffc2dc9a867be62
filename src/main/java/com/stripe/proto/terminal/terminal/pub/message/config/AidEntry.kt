/*
 * Pairs an aid string with an order string as one proto3 message, the innermost level under
 * AidEntries and AidEntriesList. Both fields are plain strings that default to empty. ADAPTER
 * omits empty ones on the wire and restores them as empty on decode, so after a round trip an
 * absent field and an empty one look the same. Builder.build and copy both end in the constructor,
 * and unrecognised tags survive in unknownFields.
 */
package com.stripe.proto.terminal.terminal.pub.message.config

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

public class AidEntry(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  public val aid: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  public val order: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AidEntry, AidEntry.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.aid = aid
    builder.order = order
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AidEntry) return false
    // Unknown bytes take part in equality; aid and order are compared as exact strings.
    if (unknownFields != other.unknownFields) return false
    if (aid != other.aid) return false
    if (order != other.order) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Cached after first use as (unknownFields*37 + aid)*37 + order, so the order of the terms
    // matters and swapping the two values generally changes the hash.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + aid.hashCode()
      result = result * 37 + order.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields are always listed, even when empty, each passed through sanitize first.
    result += """aid=${sanitize(aid)}"""
    result += """order=${sanitize(order)}"""
    return result.joinToString(prefix = "AidEntry{", separator = ", ", postfix = "}")
  }

  public fun copy(
    aid: String = this.aid,
    order: String = this.order,
    unknownFields: ByteString = this.unknownFields,
  ): AidEntry = AidEntry(aid, order, unknownFields)

  public class Builder : Message.Builder<AidEntry, Builder>() {
    @JvmField
    public var aid: String = ""

    @JvmField
    public var order: String = ""

    public fun aid(aid: String): Builder {
      this.aid = aid
      return this
    }

    public fun order(order: String): Builder {
      this.order = order
      return this
    }

    override fun build(): AidEntry = AidEntry(aid, order, buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<AidEntry> = object : ProtoAdapter<AidEntry>(
      FieldEncoding.LENGTH_DELIMITED, 
      AidEntry::class, 
      "type.googleapis.com/com.stripe.terminal.terminal.pub.message.config.AidEntry", 
      PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminal/terminal/pub/message/config/aid_order.proto"
    ) {
      override fun encodedSize(`value`: AidEntry): Int {
        var size = value.unknownFields.size
        // For aid "A0" and order "1" the size is (1+1+2)+(1+1+1)=7 bytes plus any unknown bytes;
        // an empty field adds nothing.
        if (value.aid != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.aid)
        if (value.order != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.order)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AidEntry) {
        if (value.aid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.aid)
        if (value.order != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.order)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: AidEntry) {
        writer.writeBytes(value.unknownFields)
        // Fields are written in reverse tag order so the finished buffer reads aid, order, then
        // unknown bytes.
        if (value.order != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.order)
        if (value.aid != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.aid)
      }

      override fun decode(reader: ProtoReader): AidEntry {
        var aid: String = ""
        var order: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag repeats, the later value overwrites the earlier one.
            1 -> aid = ProtoAdapter.STRING.decode(reader)
            2 -> order = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AidEntry(
          aid = aid,
          order = order,
          unknownFields = unknownFields
        )
      }

      // No field here is marked for redaction, so only the unknown bytes are dropped.
      override fun redact(`value`: AidEntry): AidEntry = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
