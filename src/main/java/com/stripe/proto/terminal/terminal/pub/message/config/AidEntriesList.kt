/*
 * Wraps a list of AidEntries groups in one top-level proto3 message, with a single repeated field
 * under tag 1, so several versioned groups travel together. ADAPTER encodes and decodes each
 * element through AidEntries.ADAPTER, which in turn handles each AidEntry. The three adapters thus
 * form a chain from list to group to entry. The message has no scalar fields. Anything besides the
 * list lives in unknownFields, which decode keeps and encode writes back.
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
import com.squareup.wire.`internal`.checkElementsNotNull
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import okio.ByteString

public class AidEntriesList(
  aid_entries_list: List<AidEntries> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AidEntriesList, AidEntriesList.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "com.stripe.proto.terminal.terminal.pub.message.config.AidEntries#ADAPTER",
    jsonName = "aidEntriesList",
    label = WireField.Label.REPEATED,
  )
  /**
   * An empty list is both the default and what decode yields when no tag 1 record appears.
   */
  public val aid_entries_list: List<AidEntries> = immutableCopyOf("aid_entries_list",
      aid_entries_list)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.aid_entries_list = aid_entries_list
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AidEntriesList) return false
    if (unknownFields != other.unknownFields) return false
    // List equality compares element by element in order, so the same groups in a different order
    // make the messages unequal.
    if (aid_entries_list != other.aid_entries_list) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Cached hash is unknownFields.hashCode()*37 plus the list hash, which also depends on
      // element order.
      result = result * 37 + aid_entries_list.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // With an empty list nothing is added and the output is just AidEntriesList{}.
    if (aid_entries_list.isNotEmpty()) result += """aid_entries_list=$aid_entries_list"""
    return result.joinToString(prefix = "AidEntriesList{", separator = ", ", postfix = "}")
  }

  public fun copy(aid_entries_list: List<AidEntries> = this.aid_entries_list, unknownFields:
      ByteString = this.unknownFields): AidEntriesList = AidEntriesList(aid_entries_list,
      unknownFields)

  public class Builder : Message.Builder<AidEntriesList, Builder>() {
    @JvmField
    public var aid_entries_list: List<AidEntries> = emptyList()

    public fun aid_entries_list(aid_entries_list: List<AidEntries>): Builder {
      checkElementsNotNull(aid_entries_list)
      this.aid_entries_list = aid_entries_list
      return this
    }

    override fun build(): AidEntriesList = AidEntriesList(aid_entries_list, buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<AidEntriesList> = object : ProtoAdapter<AidEntriesList>(
      FieldEncoding.LENGTH_DELIMITED, 
      AidEntriesList::class, 
      "type.googleapis.com/com.stripe.terminal.terminal.pub.message.config.AidEntriesList", 
      PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminal/terminal/pub/message/config/aid_order.proto"
    ) {
      override fun encodedSize(`value`: AidEntriesList): Int {
        var size = value.unknownFields.size
        // Each group is framed as tag, length and body; two groups with bodies of 10 and 20 bytes
        // add (1+1+10)+(1+1+20)=34 bytes.
        size += AidEntries.ADAPTER.asRepeated().encodedSizeWithTag(1, value.aid_entries_list)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AidEntriesList) {
        AidEntries.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.aid_entries_list)
        writer.writeBytes(value.unknownFields)
      }

      // Unknown bytes are written first because the reverse writer places them last in the
      // finished output, matching the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: AidEntriesList) {
        writer.writeBytes(value.unknownFields)
        AidEntries.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.aid_entries_list)
      }

      override fun decode(reader: ProtoReader): AidEntriesList {
        val aid_entries_list = mutableListOf<AidEntries>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag 1 record decodes into one AidEntries and is appended, keeping wire order.
            1 -> aid_entries_list.add(AidEntries.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return AidEntriesList(
          aid_entries_list = aid_entries_list,
          unknownFields = unknownFields
        )
      }

      // Redaction runs AidEntries.ADAPTER.redact on each group and clears unknownFields.
      override fun redact(`value`: AidEntriesList): AidEntriesList = value.copy(
        aid_entries_list = value.aid_entries_list.redactElements(AidEntries.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
