/*
 * Row models for an order read-out list: a top-section row, expandable header rows and field rows,
 * each tagged with its row type.
 */
package com.sollaren.customappbuilder.models

import android.text.Spannable

import java.util.ArrayList

/**
 * The private constructor keeps the nested classes as the only subclasses; each passes a fixed
 * rowType, while index starts at 0 and stays writable.
 */
sealed class OrderReadItem private constructor(
    val rowType: OrderReadItemRowType,
    var index: Int = 0
) {

    data class TopSection(val data: OrderReadTopSectionValues) :
        OrderReadItem(OrderReadItemRowType.TopSection)

    /**
     * expanded is a var so a header can be toggled in place.
     */
    data class Header(
        val caption: String,
        var expanded: Boolean,
        val fieldCount: Int
    ) : OrderReadItem(OrderReadItemRowType.Header)

    /**
     * caption and value are always present; spans, form field and its data list may be null.
     */
    data class Field(
        val caption: String,
        val value: String,
        val captionSpan: Spannable?,
        val valueSpan: Spannable?,
        val formField: FormField?,
        val formFieldDataList: ArrayList<FormFieldData>?
    ) : OrderReadItem(OrderReadItemRowType.Field)

}
