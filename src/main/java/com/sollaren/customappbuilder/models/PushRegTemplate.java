/*
 * Groups string fields for a push template: module id, deviceSN, action, module and push types,
 * message details, order and job ids, a status index and type, and a removed value. Only the
 * module id, deviceSN, action and push type can be read back. Module type can only be set, and the
 * message, order, status and removed fields have no accessors.
 */
package com.sollaren.customappbuilder.models;

public class PushRegTemplate extends BaseModel
{
	private String companyModuleId;
	private String deviceSN;
	private String moduleAction;
	private String moduleType;
	private String pushType;

	private String messageId;
	private String messageSenderName;
	private String messageSubject;

	private String orderId;
	private String orderJobId;

	private String statusIndex;
	private String statusType;

	private String removed;

	public String getCompanyModuleId()
	{
		return companyModuleId;
	}

	public String getDeviceSN()
	{
		return deviceSN;
	}

	public String getModuleAction()
	{
		return moduleAction;
	}

	public String getPushType()
	{
		return pushType;
	}

	public void setCompanyModuleId(String companyModuleId)
	{
		this.companyModuleId = companyModuleId;
	}

	public void setDeviceSN(String deviceSN)
	{
		this.deviceSN = deviceSN;
	}

	public void setModuleAction(String moduleAction)
	{
		this.moduleAction = moduleAction;
	}

	public void setModuleType(String moduleType)
	{
		this.moduleType = moduleType;
	}

	public void setPushType(String pushType)
	{
		this.pushType = pushType;
	}
}
