/*
 * Values shown in an order's top section; the nullable properties may be absent, and statusName
 * alone can change after construction.
 */
package com.sollaren.customappbuilder.models

/**
 * Latitude 0.0 with longitude 12.5 fails isLatLonValid, since both must differ from 0.0.
 */
data class OrderReadTopSectionValues(
    val accentColor: String,
    val clientName: String,
    val orderNumber: String,
    val referenceNumber: String?,
    var statusName: String,
    val address: String?,
    val contactName: String?,
    val phoneNumber: String?,
    val startEndTime: String?,
    val legacyTime: Boolean,
    val serviceType: String,
    val latitude: Double,
    val longitude: Double
) {
    // A zero coordinate on either axis counts as "no location"
    fun isLatLonValid() = latitude != 0.0 && longitude != 0.0
}
