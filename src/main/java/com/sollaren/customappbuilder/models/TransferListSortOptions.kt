/*
 * Pairs a sort key with a direction, by default an empty key and ascending.
 */
package com.sollaren.customappbuilder.models

import com.sollaren.customappbuilder.data.SortOrder

data class TransferListSortOptions(
    var sortKey: String = "",
    var sortOrder: SortOrder = SortOrder.Ascending
) : BaseModel()
