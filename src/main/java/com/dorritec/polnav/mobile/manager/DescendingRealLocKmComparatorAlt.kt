/*
 * Orders turn event contexts by start kilometre, largest first, exactly like
 * DescendingRealLocKmComparator.
 */
package com.dorritec.polnav.mobile.manager

internal class DescendingRealLocKmComparatorAlt : Comparator<TurnEventContext> {
    override fun compare(o1: TurnEventContext, o2: TurnEventContext): Int {
        return compareValues(o2.startKm, o1.startKm)
    }
}
