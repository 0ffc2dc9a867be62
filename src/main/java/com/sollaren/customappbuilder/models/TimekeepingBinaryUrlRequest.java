/*
 * Carries the data for a binary URL request: a list of ids, the session's root submitted status
 * id, its UTC start time and one submitted status id. The class has setters only, so nothing in it
 * reads the fields back.
 */
package com.sollaren.customappbuilder.models;

import java.util.List;

import org.joda.time.DateTime;

public class TimekeepingBinaryUrlRequest extends BaseModel
{
	private List<String> Ids;
	private long RootSubmittedStatusId;
	private DateTime SubmittedStartUTCDateTime;
	private long SubmittedStatusId;

	public void setIds(List<String> ids)
	{
		Ids = ids;
	}

	public void setRootSubmittedStatusId(long rootSubmittedStatusId)
	{
		RootSubmittedStatusId = rootSubmittedStatusId;
	}

	public void setSubmittedStartUTCDateTime(DateTime submittedStartUTCDateTime)
	{
		SubmittedStartUTCDateTime = submittedStartUTCDateTime;
	}

	public void setSubmittedStatusId(long submittedStatusId)
	{
		SubmittedStatusId = submittedStatusId;
	}
}
