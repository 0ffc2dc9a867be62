/*
 * Carries the form data for one order job status, addressed by order, job and status ids, together
 * with a status index and a start time. The class has setters only, so values are written in and
 * the class itself never reads them back.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

import org.joda.time.DateTime;

public class OrderJobStatusFormUpdateData extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long OrderId, OrderJobId, OrderJobStatusId;
	private OrderFormData StatusFormData;
	private Integer StatusIndex;
	private DateTime StatusStartUTC;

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

	public void setStatusFormData(OrderFormData statusFormData)
	{
		StatusFormData = statusFormData;
	}

	public void setStatusIndex(Integer statusIndex)
	{
		StatusIndex = statusIndex;
	}

	public void setStatusStartUTC(DateTime statusStartUTC)
	{
		StatusStartUTC = statusStartUTC;
	}
}
