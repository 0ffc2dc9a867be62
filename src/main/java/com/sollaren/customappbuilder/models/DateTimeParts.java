package com.sollaren.customappbuilder.models;

/**
 * Indicates which parts of a DateTime field should be employed.
 */
public enum DateTimeParts
{
    /** The DateTime value should roll over from date to time. */
    DateTime,

    /** The DateTime value should only use the date controls. */
    Date,

    /** The DateTime value should only use the time controls. */
    Time
}
