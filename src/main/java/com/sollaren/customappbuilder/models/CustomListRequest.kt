/*
 * Builds the paging, sorting and filter payload for a list request. setSearchValue keeps a single
 * search entry in the filter list, marked by searchValueFlag. createFilter turns stored
 * definitions and extra column values into filters. Conditions go out as FilterCondition ordinals.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CustomListRequest(
    @SerializedName(value = "PageIndex")
    var pageIndex: Int,

    @SerializedName(value = "PageSize")
    var pageSize: Int,

    @SerializedName(value = "SortingColumnIndex")
    var sortingColumnIndex: Int?,

    @SerializedName(value = "DistinctColumnIndex")
    var distinctColumnIndex: Int?,

    @SerializedName(value = "Filter")
    var filter: MutableList<CustomListFilter>?
) : BaseModel() {

    /**
     * Use this function to search
     * Search field is identified with search value flag
     *
     * @param index search field index
     * @param searchValue value to be searched
     */
    fun setSearchValue(index: Int, searchValue: String) {
        // An empty search text clears the search filter instead of storing an empty CONTAINS.
        if (searchValue.isNotEmpty()) {
            // Only the first flagged entry is found, so a repeated search replaces that entry in
            // place rather than adding another one.
            val searchPos = filter?.indexOfFirst {
                it.searchValueFlag ?: false
            } ?: -1
            if (searchPos == -1) {
                // The list is created only when a search is added, so clearing a search on a null
                // list leaves it null.
                if (filter == null) {
                    filter = ArrayList()
                }
                filter?.add(CustomListFilter(index, FilterCondition.CONTAINS.ordinal, searchValue, searchValueFlag = true))
            } else {
                filter?.set(searchPos, CustomListFilter(index, FilterCondition.CONTAINS.ordinal, searchValue, searchValueFlag = true))
            }
        } else {
            filter?.removeIf {
                it.searchValueFlag ?: false
            }
        }
    }

    companion object {
        fun createFilter(filterDefs: List<CustomListFilterDefinition>?,
                         filterData: HashMap<Int, String>): List<CustomListFilter> {
            val filters: MutableList<CustomListFilter> = ArrayList()

            // A dynamic value wins over a static one, and a definition with neither is dropped.
            // For example, definitions {column 2, static "ab"} plus data {5: "x"} give CONTAINS on
            // 2 with "ab", then EQUALS on 5 with "x".
            filterDefs?.forEach {
                if (it.filterValueDynamic !== CustomListDynamicFilter.None) {
                    filters.add(CustomListFilter(it.filterColumnIndex, FilterCondition.EQUALS.ordinal, filterValueDynamic = it.filterValueDynamic))
                } else if (!it.filterValueStatic.isNullOrEmpty()) {
                    filters.add(CustomListFilter(it.filterColumnIndex, FilterCondition.CONTAINS.ordinal, it.filterValueStatic))
                }
            }

            // Extra values always match exactly and come after all definition-based filters.
            filterData.forEach {
                filters.add(CustomListFilter(it.key, FilterCondition.EQUALS.ordinal, it.value))
            }

            return filters
        }
    }
}
