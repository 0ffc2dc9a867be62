/*
 * NFC record fields that Gson maps to capitalized JSON keys; they default to zero and empty
 * strings.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class NfcScan(
    @SerializedName("TNF") val tnf: Int = 0,
    @SerializedName("Type") val type: String = "",
    @SerializedName("Id") val id: String = "",
    @SerializedName("Payload") val payload: String = "",
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
