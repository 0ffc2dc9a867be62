/*
 * Enumerates the kinds of data a form field's value can have.
 */
package com.sollaren.customappbuilder.models;

public enum FieldDataType {
    Text,
    Int,
    Decimal,
    Boolean,
    Section,
    Picture,
    Currency,
    DateTime,
    Location,
    Audio,
    Scan;
}
