/*
 * Lists the AID region codes as a proto3 enum and maps wire integers to constants in both
 * directions. ADAPTER uses AID_REGION_INVALID as the zero default and passes lookups to fromValue.
 */
package com.stripe.proto.terminal.terminal.pub.message.config

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireEnum

public enum class AidRegion(
  override val value: Int,
) : WireEnum {
  AID_REGION_INVALID(0),
  APAC_ONLINE_PIN(1),
  APAC_OFFLINE_PIN(2),
  EU_ONLINE_PIN(3),
  EU_OFFLINE_PIN(4),
  NA_OFFLINE_PIN(5),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<AidRegion> = object : EnumAdapter<AidRegion>(
      AidRegion::class, 
      PROTO_3, 
      AID_REGION_INVALID
    ) {
      override fun fromValue(`value`: Int): AidRegion? = AidRegion.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): AidRegion? = when (value) {
      0 -> AID_REGION_INVALID
      1 -> APAC_ONLINE_PIN
      2 -> APAC_OFFLINE_PIN
      3 -> EU_ONLINE_PIN
      4 -> EU_OFFLINE_PIN
      5 -> NA_OFFLINE_PIN
      else -> null
    }
  }
}
