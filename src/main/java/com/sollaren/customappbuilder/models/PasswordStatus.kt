/*
 * Holds password status read through Gson and derives the whole days left before expiry, measured
 * against the server time, not the device clock.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import org.joda.time.DateTime
import org.joda.time.Days

data class PasswordStatus(
    @SerializedName("changeRequired") var changeRequired: Boolean,
    @SerializedName("expireTimeUtc") var expireTimeUtc: DateTime,
    @SerializedName("serverTimeUtc") var serverTimeUtc: DateTime
) : BaseModel(), Serializable {
    val passwordExpirationDays: Int
        get() {
            // Counts whole days only, so 36 hours gives 1; a past expiry or a required change
            // reports 0.
            var daysUntilPasswordExpiration = Days.daysBetween(serverTimeUtc, expireTimeUtc).days
            if (daysUntilPasswordExpiration < 0 || changeRequired) {
                daysUntilPasswordExpiration = 0
            }

            return daysUntilPasswordExpiration
        }

    companion object {
        private const val serialVersionUID = 1L
    }
}
