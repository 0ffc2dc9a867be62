/*
 * Defines two sort directions, Ascending and Descending, as enum constants.
 */
package com.sollaren.customappbuilder.data;

public enum SortOrder {
    Ascending,
    Descending
}
