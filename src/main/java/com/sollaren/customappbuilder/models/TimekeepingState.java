/*
 * State of one timekeeping session: its company module, module version, root submitted status id
 * and list of statuses, which sortStatuses orders in place.
 */
package com.sollaren.customappbuilder.models;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimekeepingState extends BaseModel
{
	private long CompanyModuleId;
	private String ModuleVersion;
	private long RootSubmittedStatusId;
	private List<TimekeepingStateStatus> Statuses;

	public long getCompanyModuleId()
	{
		return CompanyModuleId;
	}

	public String getModuleVersion()
	{
		return ModuleVersion;
	}

	public long getRootSubmittedStatusId()
	{
		return RootSubmittedStatusId;
	}

	public List<TimekeepingStateStatus> getStatuses()
	{
		return Statuses;
	}

	public void sortStatuses()
	{
		// Sorts in place. Any pair that includes status 1 is ordered by id, and any other pair by
		// start time, ascending. For example, 3 at 12:00, 1 at 08:00 and 2 at 10:00 end up in the
		// order 1, 2, 3. Statuses must be non-null, and non-root statuses need a start time.
		Collections.sort(Statuses, new Comparator<TimekeepingStateStatus>()
		{
			public int compare(TimekeepingStateStatus statusA, TimekeepingStateStatus statusB)
			{
				int statusIdA = statusA.getStatusId();
				int statusIdB = statusB.getStatusId();

				// when the root status is involved, order by status id
				if (statusIdA == 1 || statusIdB == 1)
				{
					return statusIdA < statusIdB ? -1 : statusIdA == statusIdB ? 0 : 1;
				}

				// otherwise sort by start time
				long startTimeA = statusA.getStart().getMillis();
				long startTimeB = statusB.getStart().getMillis();

				return startTimeA < startTimeB ? -1 : startTimeA == startTimeB ? 0 : 1;
			}
		});
	}
}
