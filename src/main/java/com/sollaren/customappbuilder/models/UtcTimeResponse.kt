/*
 * Holds one timestamp under the JSON key UtcDateAndTime, defaulting to CustomDateTime.now() taken
 * when the object is built.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class UtcTimeResponse(
        @SerializedName("UtcDateAndTime")
        var utcDateAndTime: CustomDateTime = CustomDateTime.now()
): BaseModel()
