/*
 * Pairs a crew member with their timekeeping session and a next-status flag.
 */
package com.sollaren.customappbuilder.models

data class CrewMemberContainer(

    val crewMember: CrewMember,
    val timekeepingSession: TimekeepingSession,
    val nextStatusCandidate: Boolean = false

)
