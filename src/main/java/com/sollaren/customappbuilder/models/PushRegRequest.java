/*
 * Push registration handle, type and template; the type starts as "Gcm" and has no setter.
 */
package com.sollaren.customappbuilder.models;

public class PushRegRequest extends BaseModel
{
	private String PnsHandle;

	private String PnsType = "Gcm";

	private String Template;

	public void setPnsHandle(String pnsHandle)
	{
		PnsHandle = pnsHandle;
	}

	public void setTemplate(String template)
	{
		Template = template;
	}
}
