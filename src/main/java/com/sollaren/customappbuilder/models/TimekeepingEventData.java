/*
 * Builds the payload for one timekeeping event, using the event's session id as the root submitted
 * status id. For end events it also records the matching start time in UTC.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TimekeepingEventData extends BaseModel
{
	private long CompanyModuleId;
	private String ModuleVersion;
	private long RootSubmittedStatusId;
	private int StatusId;
	private long SubmittedStatusId;
	private DateTime Time;
	private DateTime SubmittedStartUTCDateTime;
	private Position Position;
	private List<FormFieldData> FieldValues;

	/**
	 * startEvent is read only when currentEvent is an end event, so it may be null for a start.
	 * FieldValues stays null when the event has no form data.
	 */
	public static TimekeepingEventData fromTimekeepingEvent(TimekeepingEvent currentEvent, TimekeepingEvent startEvent)
	{
		TimekeepingEventData data = new TimekeepingEventData();

		data.CompanyModuleId = currentEvent.getCompanyModuleId();
		data.ModuleVersion = currentEvent.getModuleVersion();
		data.RootSubmittedStatusId = currentEvent.getSessionId();
		data.StatusId = currentEvent.getStatusId();
		data.SubmittedStatusId = currentEvent.getSubmittedStatusId();
		data.Time = currentEvent.getTimestamp();

		if (!currentEvent.isStart())
		{
			// withZone keeps the same instant and changes only the zone; for example, 10:00 at
			// UTC+2 becomes 08:00 UTC.
			data.SubmittedStartUTCDateTime = startEvent.getTimestamp().withZone(DateTimeZone.UTC);
		}

		data.Position = currentEvent.getLocation();

		if (currentEvent.getFormData() != null)
		{
			data.FieldValues = currentEvent.getFormData().getFieldValues();
		}

		return data;
	}
}
