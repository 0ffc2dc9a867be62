/*
 * Snapshot of an event's id, root flag, start flag and preview flag, together with a root duration
 * supplied by the caller. The values are copied at creation, so later changes to the event are not
 * reflected here.
 */
package com.sollaren.customappbuilder.models;

public class TimekeepingExtraInfo extends BaseModel
{
	private long timekeepingEventId;
	private boolean isRoot;
	private boolean isStart;
	private boolean hasFormPreview;
	private long rootDuration;

	public static TimekeepingExtraInfo create(TimekeepingEvent timekeepingEvent, long rootDuration)
	{
		TimekeepingExtraInfo info = new TimekeepingExtraInfo();

		info.timekeepingEventId = timekeepingEvent.getId();
		info.isRoot = timekeepingEvent.isRoot();
		info.isStart = timekeepingEvent.isStart();
		info.hasFormPreview = timekeepingEvent.getHasFormPreview();
		info.rootDuration = rootDuration;

		return info;
	}

	public boolean getHasFormPreview()
	{
		return hasFormPreview;
	}

	public long getRootDuration()
	{
		return rootDuration;
	}

	public long getTimekeepingEventId()
	{
		return timekeepingEventId;
	}

	public boolean isRoot()
	{
		return isRoot;
	}

	public boolean isStart()
	{
		return isStart;
	}
}
