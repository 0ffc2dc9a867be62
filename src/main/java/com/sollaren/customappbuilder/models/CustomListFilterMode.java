/*
 * Whether a custom list with a null filter value shows results or none.
 */
package com.sollaren.customappbuilder.models;

public enum CustomListFilterMode {
    NullFilterValueReturnsResults,
    NullFilterValueReturnsNoResults
}
