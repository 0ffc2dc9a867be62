/*
 * Three kinds of text entry, named by the constants below.
 */
package com.sollaren.customappbuilder.models;

public enum TextEntryType
{
	Alpha, Numeric, Alphanumeric
}
