/*
 * Tallies new, updated, silently updated and removed order jobs along with one job id.
 * getOrderJobId releases the id only when exactly one job is new or updated, and the two boolean
 * tests read all four counts at once.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class OrderJobInfo extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int newCount, updatedCount, updatedSilentCount, removedCount;
	private long orderJobId = -1;

	public boolean allCountsZero()
	{
		return newCount == 0 && updatedCount == 0 && updatedSilentCount == 0 && removedCount == 0;
	}

	public int getNewCount()
	{
		return newCount;
	}

	/**
	 * This will be -1 if the new plus updated job count does not equal to 1.
	 */
	public long getOrderJobId()
	{
		// Silent updates and removals are ignored here: 0 new, 1 updated and 3 removed returns the
		// stored id, while 1 new plus 1 updated returns -1.
		return (newCount + updatedCount == 1) ? orderJobId : -1;
	}

	public int getRemovedCount()
	{
		return removedCount;
	}

	public int getUpdatedCount()
	{
		return updatedCount;
	}

	public int getUpdatedSilentCount()
	{
		return updatedSilentCount;
	}

	public boolean onlySilentUpdatesPresent()
	{
		// Returns false when all four counts are zero, which is the opposite of allCountsZero in
		// that case.
		return newCount == 0 && updatedCount == 0 && updatedSilentCount > 0 && removedCount == 0;
	}

	public void setNewCount(int newCount)
	{
		this.newCount = newCount;
	}

	public void setOrderJobId(long orderJobId)
	{
		this.orderJobId = orderJobId;
	}

	public void setRemovedCount(int removedCount)
	{
		this.removedCount = removedCount;
	}

	public void setUpdatedCount(int updatedCount)
	{
		this.updatedCount = updatedCount;
	}

	public void setUpdatedSilentCount(int updatedSilentCount)
	{
		this.updatedSilentCount = updatedSilentCount;
	}

	public String toString()
	{
		return String.format("newCount=%d, updatedCount=%d, updatedSilentCount=%d, removedCount=%d", newCount, updatedCount, updatedSilentCount,
				removedCount);
	}
}
