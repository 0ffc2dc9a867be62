/*
 * Describes a change to one order job status: its id, a status code, start and end times, a
 * position and status form data.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

import org.joda.time.DateTime;

public class OrderJobStatusUpdate extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long OrderJobStatusId;
	/**
	 * This is a boxed Integer, so the status is null until it is set, and unboxing getStatus()
	 * into an int would then throw.
	 */
	private Integer Status;
	private DateTime EndTime;
	private Position Position;
	private OrderFormData StatusFormData;
	private DateTime StartTime;

	public long getOrderJobStatusId()
	{
		return OrderJobStatusId;
	}

	public DateTime getStartTime()
	{
		return StartTime;
	}

	public Integer getStatus()
	{
		return Status;
	}

	public void setOrderJobStatusId(long orderJobStatusId)
	{
		OrderJobStatusId = orderJobStatusId;
	}

	public void setStartTime(DateTime startTime)
	{
		StartTime = startTime;
	}

	public void setStatus(Integer status)
	{
		Status = status;
	}
}
