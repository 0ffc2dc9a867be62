/*
 * Groups an order job id, an order id, form data and a list of status updates.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

public class OrderJobUpdate extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long OrderJobId, OrderId;
	private List<OrderJobStatusUpdate> Statuses;
	private OrderFormData FormData;
}
