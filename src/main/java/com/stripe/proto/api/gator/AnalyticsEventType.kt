/*
 * Maps each analytics event type to the integer used on the wire and back, for proto3 encoding
 * through ADAPTER. Only 0 and 1 have constants, and any other integer gives null from fromValue.
 */
package com.stripe.proto.api.gator

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

// Contains: Enum
public enum class AnalyticsEventType(
  override val `value`: Int,
) : WireEnum {
  ANALYTICS_EVENT_TYPE_INVALID(0),
  NETWORK_TELEMETRY(1),
  ;

  public companion object {
    /**
     * ANALYTICS_EVENT_TYPE_INVALID, with value 0, is given to the adapter as the enum's identity
     * value.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<AnalyticsEventType> = object :
        EnumAdapter<AnalyticsEventType>(
      AnalyticsEventType::class,
      Syntax.PROTO_3,
      ANALYTICS_EVENT_TYPE_INVALID
    ) {
      override fun fromValue(`value`: Int): AnalyticsEventType? = AnalyticsEventType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): AnalyticsEventType? = when (value) {
      0 -> ANALYTICS_EVENT_TYPE_INVALID
      1 -> NETWORK_TELEMETRY
      else -> null
    }
  }
}
