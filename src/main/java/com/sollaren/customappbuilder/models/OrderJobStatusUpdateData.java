/*
 * Holds one status change for an order job, addressed by order, job and status ids, with a status
 * code, a position and a start time. Only the status id has a getter, and the other fields are
 * written through setters alone.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

import org.joda.time.DateTime;

public class OrderJobStatusUpdateData extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long OrderId, OrderJobId, OrderJobStatusId;
	private Integer Status;
	private Position Position;
	private DateTime StartTime;

	public long getOrderJobStatusId()
	{
		return OrderJobStatusId;
	}

	public void setOrderId(long orderId)
	{
		OrderId = orderId;
	}

	public void setOrderJobId(long orderJobId)
	{
		OrderJobId = orderJobId;
	}

	public void setOrderJobStatusId(long orderJobStatusId)
	{
		OrderJobStatusId = orderJobStatusId;
	}

	public void setPosition(Position position)
	{
		Position = position;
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
