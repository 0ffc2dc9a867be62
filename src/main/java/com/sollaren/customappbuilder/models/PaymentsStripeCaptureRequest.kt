/*
 * Request body naming, under the IntentId key, the intent to capture.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

class PaymentsStripeCaptureRequest(
    @SerializedName("IntentId")
    val intentId: String = "",
) : BaseModel()
