/*
 * Wraps a comparator so that any tie it reports is broken by crew member name in ascending order.
 */
package com.sollaren.customappbuilder.ui.viewmodel

import com.sollaren.customappbuilder.models.CrewMemberContainer

class NameTieBreakComparator<T : CrewMemberContainer>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val result: Int = comparator.compare(a, b)
        return if (result == 0) compareBy<T> {
            it.crewMember.name
        }.compare(a, b) else result
    }
}
