/*
 * Describes saved form data by module id, form id, name, version string and timestamp. The name
 * can be set but not read here, and the timestamp is a java.util.Date rather than the Joda
 * DateTime used by the other models.
 */
package com.sollaren.customappbuilder.models;

import java.util.Date;

public class SavedFormDataItem
{
	private long companyModuleId;
	private long formId;
	private String name;
	private String version;
	private Date timestamp;

	public long getCompanyModuleId()
	{
		return companyModuleId;
	}

	public long getFormId()
	{
		return formId;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public String getVersion()
	{
		return version;
	}

	public void setCompanyModuleId(long companyModuleId)
	{
		this.companyModuleId = companyModuleId;
	}

	public void setFormId(long formId)
	{
		this.formId = formId;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}
}
