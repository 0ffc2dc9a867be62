/*
 * Requests send ordinals, so reordering these constants changes the values sent.
 */
package com.sollaren.customappbuilder.models

enum class FilterCondition {
    CONTAINS,
    EQUALS
}
