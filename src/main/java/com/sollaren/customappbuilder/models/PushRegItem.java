/*
 * Records one push registration: a row id, a timestamp, an integer state, the registration id, the
 * user id and the request it carries.
 */
package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

public class PushRegItem extends BaseModel
{
	private long id;
	private DateTime timestamp;
	/**
	 * This is a plain int with no named values in this class, and it stays 0 until setState is
	 * called.
	 */
	private int state;
	private String regId;
	private String userId;
	private PushRegRequest request;

	public long getId()
	{
		return id;
	}

	public String getRegId()
	{
		return regId;
	}

	public PushRegRequest getRequest()
	{
		return request;
	}

	public int getState()
	{
		return state;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public void setRegId(String regId)
	{
		this.regId = regId;
	}

	public void setRequest(PushRegRequest request)
	{
		this.request = request;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public void setTimestamp(DateTime timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}
}
