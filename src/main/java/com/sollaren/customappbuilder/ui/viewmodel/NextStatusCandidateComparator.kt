/*
 * Puts next-status candidates first, because negating the flag turns candidates into false, which
 * sorts before true.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.models.CrewMemberContainer

class NextStatusCandidateComparator : Comparator<CrewMemberContainer> {
    override fun compare(a: CrewMemberContainer, b: CrewMemberContainer): Int {
        return compareBy<CrewMemberContainer> { !it.nextStatusCandidate }.compare(a, b)
    }
}
