/*
 * Holds four color values as strings, accent and button backgrounds with their matching text
 * colors, and exposes them through plain getters and setters.
 */
package com.sollaren.customappbuilder.models;

public class Theme
{
	/**
	 * There are no defaults and no format checks, so a color that was never set reads back as
	 * null.
	 */
	private String AccentColor;
	private String AccentTextColor;
	private String ButtonColor;
	private String ButtonTextColor;

	public String getAccentColor()
	{
		return AccentColor;
	}

	public String getAccentTextColor()
	{
		return AccentTextColor;
	}

	public String getButtonColor()
	{
		return ButtonColor;
	}

	public String getButtonTextColor()
	{
		return ButtonTextColor;
	}

	public void setAccentColor(String accentColor)
	{
		AccentColor = accentColor;
	}

	public void setAccentTextColor(String accentTextColor)
	{
		AccentTextColor = accentTextColor;
	}

	public void setButtonColor(String buttonColor)
	{
		ButtonColor = buttonColor;
	}

	public void setButtonTextColor(String buttonTextColor)
	{
		ButtonTextColor = buttonTextColor;
	}
}
