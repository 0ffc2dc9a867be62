/*
 * Tags each OrderReadItem subclass with one matching row kind.
 */
package com.sollaren.customappbuilder.models

enum class OrderReadItemRowType {
    TopSection, Header, Field
}
