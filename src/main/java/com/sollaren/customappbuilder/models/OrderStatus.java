/*
 * Describes one step of an order's status flow: a label, an index, a list of next status indexes,
 * a status type and an optional form. equals compares all five fields, with two nulls counting as
 * equal, and toString yields the label.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.List;

public class OrderStatus extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Form Form;
	private String Label;
	private int Index;
	private List<Integer> NextStatuses;
	private OrderStatusType StatusType;

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof OrderStatus))
			return false;
		OrderStatus otherStatus = (OrderStatus)other;

		// A null field matches only another null, so a status with a null label never equals one
		// whose label is set.
		return StatusType == otherStatus.StatusType && Index == otherStatus.Index && ((Label != null && otherStatus.Label != null && Label.equals(otherStatus.Label)) || (Label == null && otherStatus.Label == null)) && ((NextStatuses != null && otherStatus.NextStatuses != null && NextStatuses.equals(otherStatus.NextStatuses)) || (NextStatuses == null && otherStatus.NextStatuses == null)) && ((Form != null && otherStatus.Form != null && Form.equals(otherStatus.Form)) || (Form == null && otherStatus.Form == null));
	}

	@Override
	public int hashCode()
	{
		// Form is left out: Form overrides equals but not hashCode.
		int result = Index;
		result = 31 * result + (StatusType != null ? StatusType.hashCode() : 0);
		result = 31 * result + (Label != null ? Label.hashCode() : 0);
		result = 31 * result + (NextStatuses != null ? NextStatuses.hashCode() : 0);
		return result;
	}

	public Form getForm()
	{
		return Form;
	}

	public int getIndex()
	{
		return Index;
	}

	public String getLabel()
	{
		return Label;
	}

	public List<Integer> getNextStatuses()
	{
		return NextStatuses;
	}

	public boolean isFinalStatus()
	{
		// Complete and Cancelled count as final; New, Dispatched, InProgress and a null type do
		// not.
		return (StatusType == OrderStatusType.Complete || StatusType == OrderStatusType.Cancelled);
	}

	public void setIndex(int index)
	{
		Index = index;
	}

	public void setLabel(String label)
	{
		Label = label;
	}

	@Override
	public String toString()
	{
		// May return null when no label has been set.
		return Label;
	}
}
