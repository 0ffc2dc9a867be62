/*
 * Wire-generated proto3 message whose only field is an optional Counter under tag 1, in the
 * "event" oneof, plus any unknown fields carried through from decoding. The nested Builder
 * assembles instances, copy derives altered ones, and the companion ADAPTER does sizing, encoding,
 * decoding and redaction. Unknown fields are kept in equality, hashing and both encoders, so a
 * decode/encode round trip keeps them.
 */
package com.stripe.proto.model.observability.health.domains.httpserver

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.stripe.proto.model.observability.health.metrictype.Counter
import okio.ByteString

public class CertificateScope(
  @field:WireField(
    tag = 1,
    adapter = "com.stripe.proto.model.observability.health.metrictype.Counter#ADAPTER",
    oneofName = "event",
    jsonName = "noCertificates",
  )
  public val no_certificates: Counter? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<CertificateScope, CertificateScope.Builder>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Copies the field and the unknown fields, so build() on the untouched builder yields an equal
   * message; Kotlin callers use copy instead.
   */
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.no_certificates = no_certificates
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CertificateScope) return false
    if (unknownFields != other.unknownFields) return false
    if (no_certificates != other.no_certificates) return false
    return true
  }

  public override fun hashCode(): Int {
    // The hash is cached in super.hashCode, where 0 means not yet computed; a computed hash of 0
    // is recomputed on every call. With no_certificates null, the result is
    // unknownFields.hashCode() * 37.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (no_certificates?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // A null field is left out, so an empty message prints as "CertificateScope{}".
    if (no_certificates != null) result += """no_certificates=$no_certificates"""
    return result.joinToString(prefix = "CertificateScope{", separator = ", ", postfix = "}")
  }

  public fun copy(no_certificates: Counter? = this.no_certificates, unknownFields: ByteString =
      this.unknownFields): CertificateScope = CertificateScope(no_certificates, unknownFields)

  public class Builder : Message.Builder<CertificateScope, Builder>() {
    @JvmField
    public var no_certificates: Counter? = null

    public fun no_certificates(no_certificates: Counter?): Builder {
      this.no_certificates = no_certificates
      return this
    }

    public override fun build(): CertificateScope = CertificateScope(
      no_certificates = no_certificates,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<CertificateScope> = object : ProtoAdapter<CertificateScope>(
      FieldEncoding.LENGTH_DELIMITED, 
      CertificateScope::class, 
      "type.googleapis.com/com.stripe.proto.model.observability.health.domains.httpserver.CertificateScope", 
      Syntax.PROTO_3, 
      null, 
      "proto/src/main/proto/com/stripe/terminal/proto/model/observability/health/domains/httpserver/httpserver_health.proto"
    ) {
      public override fun encodedSize(value: CertificateScope): Int {
        var size = value.unknownFields.size
        // A null no_certificates adds 0 bytes, and encodeWithTag writes nothing for it.
        size += Counter.ADAPTER.encodedSizeWithTag(1, value.no_certificates)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: CertificateScope) {
        Counter.ADAPTER.encodeWithTag(writer, 1, value.no_certificates)
        writer.writeBytes(value.unknownFields)
      }

      public override fun encode(writer: ReverseProtoWriter, value: CertificateScope) {
        // The reverse writer fills from the end, so writing unknown fields first puts them after
        // tag 1, the same byte order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        Counter.ADAPTER.encodeWithTag(writer, 1, value.no_certificates)
      }

      public override fun decode(reader: ProtoReader): CertificateScope {
        var no_certificates: Counter? = null
        // forEachTag returns the unrecognised fields it collected; if tag 1 repeats, the last
        // value wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> no_certificates = Counter.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CertificateScope(
          no_certificates = no_certificates,
          unknownFields = unknownFields
        )
      }

      // Redaction drops every unknown field and redacts the Counter through its own adapter.
      public override fun redact(value: CertificateScope): CertificateScope = value.copy(
        no_certificates = value.no_certificates?.let(Counter.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
