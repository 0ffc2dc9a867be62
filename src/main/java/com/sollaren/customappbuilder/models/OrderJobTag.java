/*
 * Pairs an order job id with a status index in a serializable value.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class OrderJobTag implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long orderJobId;
	private int statusIndex;

	/**
	 * This is the only way to set the fields, because the class offers no setters.
	 */
	public static OrderJobTag create(long orderJobId, int statusIndex)
	{
		OrderJobTag tag = new OrderJobTag();
		tag.orderJobId = orderJobId;
		tag.statusIndex = statusIndex;

		return tag;
	}

	public long getOrderJobId()
	{
		return orderJobId;
	}

	public int getStatusIndex()
	{
		return statusIndex;
	}
}
