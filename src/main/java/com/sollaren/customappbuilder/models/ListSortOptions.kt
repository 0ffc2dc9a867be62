/*
 * Mutable sort key and direction, defaulting to an empty key and ascending order.
 */
package com.sollaren.customappbuilder.models

import com.sollaren.customappbuilder.data.SortOrder

data class ListSortOptions(
    var sortKey: String = "",
    var sortOrder: SortOrder = SortOrder.Ascending
) : BaseModel()
