/*
 * One status entry of a session state: its status id, submitted status id, start and end times,
 * and the form answers given at each side. TimekeepingEvent.fromTimekeepingState reads the start
 * half or the end half depending on the event it builds.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

import org.joda.time.DateTime;

public class TimekeepingStateStatus extends BaseModel
{
	private DateTime End;
	private DateTime Start;
	private int StatusId;
	private long SubmittedStatusId;
	private List<FormFieldData> EndFieldValues;
	private List<FormFieldData> StartFieldValues;

	public DateTime getEnd()
	{
		return End;
	}

	public List<FormFieldData> getEndFieldValues()
	{
		return EndFieldValues;
	}

	public DateTime getStart()
	{
		return Start;
	}

	public List<FormFieldData> getStartFieldValues()
	{
		return StartFieldValues;
	}

	public int getStatusId()
	{
		return StatusId;
	}

	public long getSubmittedStatusId()
	{
		return SubmittedStatusId;
	}
}
