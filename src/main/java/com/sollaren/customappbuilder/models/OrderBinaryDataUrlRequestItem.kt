/*
 * Request item for an order's binary data, where Gson writes each property under the JSON key
 * named in its SerializedName annotation.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * With every parameter defaulted (-1L, CustomDateTime(0L), empty list, 0), Kotlin also gives a
 * no-argument constructor.
 */
data class OrderBinaryDataUrlRequestItem(
    @SerializedName("OrderId")
    var orderJobId: Long = -1L,
    @SerializedName("OrderCreated")
    var orderCreatedUtc: CustomDateTime = CustomDateTime(0L),
    @SerializedName("Ids")
    var binaryIds: MutableList<String> = ArrayList(),
    @SerializedName("DataType")
    var dataType: Int = 0
) : BaseModel()
