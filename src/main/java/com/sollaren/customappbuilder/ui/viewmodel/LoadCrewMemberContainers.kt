/*
 * Builds one container per crew member that the data layer returns for the search name in
 * ascending order. Each container pairs the member with its timekeeping session and a flag showing
 * whether the member is a candidate for the view model's pending next status.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.data.SortOrder
import com.sollaren.customappbuilder.models.CrewMemberContainer

internal suspend fun CrewTimekeepingCrewChooserFragmentViewModel.loadCrewMemberContainers(
    searchName: String?
): List<CrewMemberContainer> {
    val crewMembers = dataAccess.getCrewMembers(searchName, SortOrder.Ascending)

    // The list is presized to the member count, and containers are appended in the map's iteration
    // order.
    return ArrayList<CrewMemberContainer>(crewMembers.size).apply {
        crewMembers.forEach { crewMemberEntry ->
            val crewTimekeepingSession = dataAccess.getCrewTimekeepingSession(
                crewMemberEntry.key,
                -1L,
                false,
                false
            )

            val nextStatusCandidate = crewTimekeepingSession.getNextStatusCandidate(
                nextTimekeepingStatus.statusId,
                nextTimekeepingStatus.start
            )

            add(
                CrewMemberContainer(
                    crewMemberEntry.value, crewTimekeepingSession, nextStatusCandidate
                )
            )
        }
    }
}
