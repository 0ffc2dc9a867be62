/*
 * Pairs raw binary bytes with their BinaryTag in one value.
 */
package com.sollaren.customappbuilder.models

data class FormBinaryResponse(
    val binaryData: ByteArray,
    val binaryTag: BinaryTag
)
