/*
 * Describes one history entry: its id, name, data and preview, module type and id, status with its
 * error, timestamps and check URL, and an optional extra model. equals compares every one of those
 * fields, treating two nulls as equal, and isFailed reads the status text.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

public class SubmissionHistoryItem extends BaseModel
{
	private long id;
	private String name;
	private String data;
	private String previewData;
	private ModuleType moduleType;
	private long companyModuleId;
	/**
	 * The status is free text, and the only value this class interprets is "Failed".
	 */
	private String status;
	private String statusError;
	private DateTime statusTimestamp;
	private String statusCheckUrl;
	private DateTime createdTimestamp;
	/**
	 * Typed as BaseModel, so any model may be attached, and equality then depends on that model's
	 * own equals.
	 */
	private BaseModel extraInfo;

	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof SubmissionHistoryItem))
		{
			return false;
		}
		final SubmissionHistoryItem oi = (SubmissionHistoryItem)o;
		// The primitive ids are compared first, and each later step is ANDed in, so once a field
		// differs the remaining checks are skipped.
		boolean isEqual = id == oi.id && companyModuleId == oi.companyModuleId;

		// Each field follows the same rule: both null matches, both set must be equal, and one
		// null against one set gives false.
		isEqual = isEqual && ((name != null && oi.name != null && name.equals(oi.name)) || (name == null && oi.name == null));

		isEqual = isEqual && ((data != null && oi.data != null && data.equals(oi.data)) || (data == null && oi.data == null));

		isEqual = isEqual && ((previewData != null && oi.previewData != null && previewData.equals(oi.previewData)) || (previewData == null && oi.previewData == null));

		isEqual = isEqual && ((status != null && oi.status != null && status.equals(oi.status)) || (status == null && oi.status == null));

		isEqual = isEqual && ((statusError != null && oi.statusError != null && statusError.equals(oi.statusError)) || (statusError == null && oi.statusError == null));

		// Joda's DateTime.equals also compares chronology and time zone, so the same instant held
		// in two zones is not equal.
		isEqual = isEqual && ((statusTimestamp != null && oi.statusTimestamp != null && statusTimestamp.equals(oi.statusTimestamp)) || (statusTimestamp == null && oi.statusTimestamp == null));

		isEqual = isEqual && ((statusCheckUrl != null && oi.statusCheckUrl != null && statusCheckUrl.equals(oi.statusCheckUrl)) || (statusCheckUrl == null && oi.statusCheckUrl == null));

		isEqual = isEqual && ((createdTimestamp != null && oi.createdTimestamp != null && createdTimestamp.equals(oi.createdTimestamp)) || (createdTimestamp == null && oi.createdTimestamp == null));

		// Enum constants are compared by identity, so == is enough and also handles null on both
		// sides.
		isEqual = isEqual && moduleType == oi.moduleType;

		isEqual = isEqual && ((extraInfo != null && oi.extraInfo != null && extraInfo.equals(oi.extraInfo)) || (extraInfo == null && oi.extraInfo == null));

		return isEqual;
	}

	public long getCompanyModuleId()
	{
		return companyModuleId;
	}

	public DateTime getCreatedTimestamp()
	{
		return createdTimestamp;
	}

	public String getData()
	{
		return data;
	}

	public BaseModel getExtraInfo()
	{
		return extraInfo;
	}

	public long getId()
	{
		return id;
	}

	public ModuleType getModuleType()
	{
		return moduleType;
	}

	public String getName()
	{
		return name;
	}

	public String getPreviewData()
	{
		return previewData;
	}

	public String getStatus()
	{
		return status;
	}

	public String getStatusCheckUrl()
	{
		return statusCheckUrl;
	}

	public String getStatusError()
	{
		return statusError;
	}

	public DateTime getStatusTimestamp()
	{
		return statusTimestamp;
	}

	public boolean isFailed()
	{
		// This is an exact, case-sensitive match on "Failed", so a null status or "failed" returns
		// false.
		return status != null && status.equals("Failed");
	}

	public void setCompanyModuleId(long companyModuleId)
	{
		this.companyModuleId = companyModuleId;
	}

	public void setCreatedTimestamp(DateTime createdTimestamp)
	{
		this.createdTimestamp = createdTimestamp;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public void setExtraInfo(BaseModel extraInfo)
	{
		this.extraInfo = extraInfo;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setModuleType(ModuleType moduleType)
	{
		this.moduleType = moduleType;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPreviewData(String previewData)
	{
		this.previewData = previewData;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public void setStatusCheckUrl(String statusCheckUrl)
	{
		this.statusCheckUrl = statusCheckUrl;
	}

	public void setStatusError(String statusError)
	{
		this.statusError = statusError;
	}

	public void setStatusTimestamp(DateTime statusTimestamp)
	{
		this.statusTimestamp = statusTimestamp;
	}
}
