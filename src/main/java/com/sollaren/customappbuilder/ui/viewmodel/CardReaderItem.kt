package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.models.BaseModel

/**
 * A discovered card reader. name is the name of the location the reader is registered to, null
 * when it has none.
 */
data class CardReaderItem(
    val serialNumber: String,
    val name: String?
) : BaseModel()
