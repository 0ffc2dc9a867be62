/*
 * Settings for a scan input: whether manual entry is allowed, an expected text length, validation
 * text and a validation type.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class ScanParameters extends BaseModel implements Serializable
{
	final int MAX_LENGTH = 1000;
	/**
	 * This is a boxed Boolean, so getAllowManualEntry returns null until the setter runs, even
	 * though the setter takes a primitive.
	 */
	private Boolean AllowManualEntry;
	/**
	 * Holds -1 until setTextLength is called.
	 */
	private int TextLength = -1;
	private String ValidationText;
	private ValidationTypes ValidationType;

	public Boolean getAllowManualEntry()
	{
		return AllowManualEntry;
	}

	public int getTextLength()
	{
		return TextLength;
	}

	public String getValidationText()
	{
		return ValidationText;
	}

	public ValidationTypes getValidationType()
	{
		return ValidationType;
	}

	public void setAllowManualEntry(boolean allowManualEntry)
	{
		AllowManualEntry = allowManualEntry;
	}

	public void setTextLength(int textLength)
	{
		TextLength = textLength;
	}

	public void setValidationText(String validationText)
	{
		ValidationText = validationText;
	}

	public void setValidationType(ValidationTypes validationType)
	{
		ValidationType = validationType;
	}
}
