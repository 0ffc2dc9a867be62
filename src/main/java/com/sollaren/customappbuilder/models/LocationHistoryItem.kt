/*
 * One timestamped latitude/longitude sample whose fields all default to zero.
 */
package com.sollaren.customappbuilder.models

data class LocationHistoryItem(
    val timestamp: Long = 0L,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
) : BaseModel()
