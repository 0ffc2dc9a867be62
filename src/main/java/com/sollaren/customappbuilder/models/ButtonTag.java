package com.sollaren.customappbuilder.models;

/**
 * Stores information used by buttons on forms.
 */
public class ButtonTag
{
    /** The page number on which this Button resides. */
    private int PageIndex;

    /** The field number within the specified page. */
    private int FieldIndex;
}
