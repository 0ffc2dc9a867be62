/*
 * Holds one timekeeping session: its ids, its current status and an ordered list of events. The
 * current status id and its start flag drive isActive, the sorting index and which status may come
 * next. The event list feeds lookups, the root duration and the failed and legacy checks. Every
 * method that reads the events expects the list to be set, and throws when it is null.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class TimekeepingSession extends BaseModel implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long CompanyModuleId;
	private long SessionId;
	/**
	 * -1 means no status at all; see isActive.
	 */
	private int CurrentStatusId;
	private DateTime SessionStart;
	private String ModuleVersion;
	private ArrayList<TimekeepingEvent> TimekeepingEvents;
	private boolean CurrentStatusIsStart;

	public long getCompanyModuleId()
	{
		return CompanyModuleId;
	}

	/**
	 * Finds the event whose Id equals submittedStatusId, then searches backward from the event
	 * before it for the latest event with statusId. If no Id matches, the search starts at the
	 * last event. For example, Ids 10, 11, 12 with submittedStatusId 12 give startIndex 1, so
	 * indexes 1 and then 0 are checked. A match at index 0 gives startIndex -1 and a null result,
	 * as does an empty list.
	 */
	public TimekeepingEvent getLastEvent(int statusId, long submittedStatusId)
	{
		int size = TimekeepingEvents.size();

		if (size > 0)
		{
			int startIndex = size - 1;

			for (int i = 0; i < size; i++)
			{
				TimekeepingEvent event = TimekeepingEvents.get(i);

				if (event.getId() == submittedStatusId)
				{
					startIndex = i - 1;
					break;
				}
			}

			for (int i = startIndex; i >= 0; i--)
			{
				TimekeepingEvent event = TimekeepingEvents.get(i);

				if (event.getStatusId() == statusId)
				{
					return event;
				}
			}
		}

		return null;
	}

	public int getCurrentStatusId()
	{
		return CurrentStatusId;
	}

	public boolean getCurrentStatusIsStart()
	{
		return CurrentStatusIsStart;
	}

	/**
	 * The time of the latest event, or null when the session has none.
	 */
	public DateTime getCurrentStatusTime()
	{
		return TimekeepingEvents.isEmpty() ? null : TimekeepingEvents.get(TimekeepingEvents.size() - 1).getTimestamp();
	}

	/**
	 * Orders sessions by what the member is doing: 0 clocked in, 1 on break (status 2), 2 on
	 * lunch (status 3), 3 clocked out.
	 */
	public int getStatusSortingIndex()
	{
		if (!isActive())
		{
			return 3;
		}
		if (CurrentStatusIsStart && CurrentStatusId == 2)
		{
			return 1;
		}
		if (CurrentStatusIsStart && CurrentStatusId == 3)
		{
			return 2;
		}
		return 0;
	}

	/**
	 * Whether the member can take the given status next: root status 1 starts when the session
	 * is not active and ends when it is active and no break is on; a break starts while working
	 * and ends while that break is on.
	 */
	public boolean getNextStatusCandidate(int statusId, boolean start)
	{
		// The member is on break when the session is active and a non-root status is currently
		// started.
		boolean onBreak = isActive() && CurrentStatusIsStart && CurrentStatusId != 1;

		if (statusId == 1)
		{
			// For example, with status 2 currently started the member is on break, so ending
			// status 1 returns false until that break ends.
			return start ? !isActive() : isActive() && !onBreak;
		}

		return start ? isActive() && !onBreak : onBreak && CurrentStatusId == statusId;
	}

	public String getModuleVersion()
	{
		return ModuleVersion;
	}

	/**
	 * Returns the milliseconds from the latest root start to the root end; for example, 08:00 to
	 * 16:30 gives 30,600,000. The result is 0 when there is no root end. A root end met before any
	 * root start throws, because startRootDateTime is still null.
	 */
	public long getRootDuration()
	{
		long rootDuration = 0;
		DateTime startRootDateTime = null;
		DateTime startBreakDateTime = null;

		for (TimekeepingEvent event : TimekeepingEvents)
		{
			if (event.isRoot())
			{
				if (event.isStart())
				{
					startRootDateTime = event.getTimestamp();
				}
				else
				{
					rootDuration = event.getTimestamp().getMillis() - startRootDateTime.getMillis();
				}
			}
			else
			{
				if (!event.isPaid())
				{
					if (event.isStart())
					{
						startBreakDateTime = event.getTimestamp();
					}
					else
					{
						event.getTimestamp().getMillis();
						startBreakDateTime.getMillis();

						startBreakDateTime = null;
					}
				}
			}
		}

		return rootDuration;
	}

	/**
	 * Returns the first root event with the requested start flag, in list order, or null when
	 * there is none.
	 */
	public TimekeepingEvent getRootEvent(boolean isStart)
	{
		return TimekeepingEvents.stream().filter(resultEvent -> resultEvent.isRoot() && resultEvent.isStart() == isStart).findFirst().orElse(null);
	}

	public long getSessionId()
	{
		return SessionId;
	}

	public DateTime getSessionStart()
	{
		return SessionStart;
	}

	public ArrayList<TimekeepingEvent> getTimekeepingEvents()
	{
		return TimekeepingEvents;
	}

	/**
	 * Matches on submitted status id and start flag, so the start and end of one status are
	 * checked separately.
	 */
	public boolean hasEvent(long submittedStatusId, boolean isStart)
	{
		return TimekeepingEvents.stream().anyMatch(x -> x.getSubmittedStatusId() == submittedStatusId && x.isStart() == isStart);
	}

	/**
	 * Events with a null status are skipped, and only the exact string Failed counts.
	 */
	public boolean hasFailedEvents()
	{
		for (TimekeepingEvent event : TimekeepingEvents)
		{
			if (event.getStatus() != null)
			{
				if (event.getStatus().equals("Failed"))
				{
					return true;
				}
			}
		}

		return false;
	}

	public boolean hasLegacyEvents()
	{
		for (TimekeepingEvent event : TimekeepingEvents)
		{
			if (event.isLegacyEvent())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * This reduces to: a status is set and it is not an ended root. For example, -1 gives false, 1
	 * ended gives false, 1 started gives true, and 2 or 3 give true whether started or ended.
	 */
	public boolean isActive()
	{
		return CurrentStatusId != -1 && ((CurrentStatusId == 1 && CurrentStatusIsStart) || CurrentStatusId != 1);
	}

	public boolean isEmpty()
	{
		return TimekeepingEvents.isEmpty();
	}

	/**
	 * True only while status 3 is started, the same case that getStatusSortingIndex ranks as
	 * lunch.
	 */
	public boolean isUnpaidBreakActive()
	{
		return CurrentStatusId == 3 && CurrentStatusIsStart;
	}

	public void setCompanyModuleId(long companyModuleId)
	{
		CompanyModuleId = companyModuleId;
	}

	public void setCurrentStatusId(int currentStatusId)
	{
		CurrentStatusId = currentStatusId;
	}

	public void setCurrentStatusIsStart(boolean currentStatusIsStart)
	{
		CurrentStatusIsStart = currentStatusIsStart;
	}

	public void setModuleVersion(String moduleVersion)
	{
		ModuleVersion = moduleVersion;
	}

	public void setSessionId(long sessionId)
	{
		SessionId = sessionId;
	}

	public void setSessionStart(DateTime sessionStart)
	{
		SessionStart = sessionStart;
	}

	public void setTimekeepingEvents(ArrayList<TimekeepingEvent> timekeepingEvents)
	{
		TimekeepingEvents = timekeepingEvents;
	}
}
