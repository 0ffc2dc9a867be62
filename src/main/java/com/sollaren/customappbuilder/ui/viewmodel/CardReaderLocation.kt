package com.sollaren.customappbuilder.ui.viewmodel

/**
 * A location a card reader can be registered to; address is null when the location has none.
 */
data class CardReaderLocation(
    val name: String,
    val address: String?,
    val id: String
)
