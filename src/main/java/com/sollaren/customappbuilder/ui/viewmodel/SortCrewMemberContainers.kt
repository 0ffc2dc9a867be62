package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.models.CrewMemberContainer

/**
 * Sorts next status candidates first, then by crew member name.
 */
internal suspend fun sortCrewMemberContainers(
    crewMembers: List<CrewMemberContainer>
): List<CrewMemberContainer> = crewMembers.sortedWith(
    NameTieBreakComparator(NextStatusCandidateComparator())
)
