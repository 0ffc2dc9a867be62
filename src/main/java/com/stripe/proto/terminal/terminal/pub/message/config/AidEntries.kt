/*
 * Holds one versioned group of AidEntry records as an immutable proto3 message. The ADAPTER in its
 * companion converts it to and from wire bytes. Instances come from the constructor, from copy or
 * from Builder.build. newBuilder seeds a Builder from an existing message, so changes go through a
 * fresh build. ADAPTER hands each element of aid_entries to AidEntry.ADAPTER, and AidEntriesList
 * nests these messages through this ADAPTER. Bytes under tags this class does not know stay in
 * unknownFields and are written back out on encode.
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
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

public class AidEntries(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  public val version: String = "",
  aid_entries: List<AidEntry> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AidEntries, AidEntries.Builder>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 2,
    adapter = "com.stripe.proto.terminal.terminal.pub.message.config.AidEntry#ADAPTER",
    jsonName = "aidEntries",
    label = WireField.Label.REPEATED,
  )
  /**
   * Read-only view of the entries; immutableCopyOf keeps the message immutable even if the caller
   * later changes the list it passed in.
   */
  public val aid_entries: List<AidEntry> = immutableCopyOf("aid_entries", aid_entries)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.version = version
    builder.aid_entries = aid_entries
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AidEntries) return false
    // Unknown bytes count toward equality, so two messages with equal version and entries but
    // different unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (version != other.version) return false
    if (aid_entries != other.aid_entries) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero marks the cached hash as not yet computed; the value is
    // ((unknownFields*37)+version)*37+aid_entries, and a hash that itself comes out zero is
    // recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + version.hashCode()
      result = result * 37 + aid_entries.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """version=${sanitize(version)}"""
    // version is always printed, even when empty, while an empty entry list is left out entirely.
    if (aid_entries.isNotEmpty()) result += """aid_entries=$aid_entries"""
    return result.joinToString(prefix = "AidEntries{", separator = ", ", postfix = "}")
  }

  public fun copy(
    version: String = this.version,
    aid_entries: List<AidEntry> = this.aid_entries,
    unknownFields: ByteString = this.unknownFields,
  ): AidEntries = AidEntries(version, aid_entries, unknownFields)

  public class Builder : Message.Builder<AidEntries, Builder>() {
    @JvmField
    public var version: String = ""

    @JvmField
    public var aid_entries: List<AidEntry> = emptyList()

    public fun version(version: String): Builder {
      this.version = version
      return this
    }

    public fun aid_entries(aid_entries: List<AidEntry>): Builder {
      // Rejects a list holding null elements before it is stored.
      checkElementsNotNull(aid_entries)
      this.aid_entries = aid_entries
      return this
    }

    override fun build(): AidEntries = AidEntries(version, aid_entries, buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<AidEntries> = object : ProtoAdapter<AidEntries>(
      FieldEncoding.LENGTH_DELIMITED, 
      AidEntries::class, 
      "type.googleapis.com/com.stripe.terminal.terminal.pub.message.config.AidEntries", 
      PROTO_3, 
      null, 
      "src/main/proto/com/stripe/terminal/terminal/pub/message/config/aid_order.proto"
    ) {
      override fun encodedSize(`value`: AidEntries): Int {
        var size = value.unknownFields.size
        // An empty version is the proto3 default and is omitted; for version "1" this adds 3
        // bytes: one tag byte, one length byte and one data byte.
        if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.version)
        size += AidEntry.ADAPTER.asRepeated().encodedSizeWithTag(2, value.aid_entries)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: AidEntries) {
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
        AidEntry.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.aid_entries)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer back to front, so writing unknown bytes first and tag
      // 2 before tag 1 gives the same byte order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: AidEntries) {
        writer.writeBytes(value.unknownFields)
        AidEntry.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.aid_entries)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
      }

      override fun decode(reader: ProtoReader): AidEntries {
        var version: String = ""
        val aid_entries = mutableListOf<AidEntry>()
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once the last value wins, while each tag 2 record appends
            // one decoded AidEntry in wire order.
            1 -> version = ProtoAdapter.STRING.decode(reader)
            2 -> aid_entries.add(AidEntry.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return AidEntries(
          version = version,
          aid_entries = aid_entries,
          unknownFields = unknownFields
        )
      }

      // Each entry is redacted through AidEntry.ADAPTER and unknown bytes are dropped; version is
      // kept as it is.
      override fun redact(`value`: AidEntries): AidEntries = value.copy(
        aid_entries = value.aid_entries.redactElements(AidEntry.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
