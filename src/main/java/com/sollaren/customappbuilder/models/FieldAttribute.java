/*
 * Enumerates semantic tags for form fields, such as contact and address parts.
 */
package com.sollaren.customappbuilder.models;

public enum FieldAttribute {
    General,
    Email,
    Phone,
    Latitude,
    Longitude,
    AddressLine,
    City,
    State,
    Country;
}
