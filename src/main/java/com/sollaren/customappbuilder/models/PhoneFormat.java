/*
 * Two phone number formats: US and International.
 */
package com.sollaren.customappbuilder.models;

public enum PhoneFormat
{
	US, International
}
