/*
 * Orders turn event contexts by start kilometre, largest first, by swapping arguments.
 */
package com.dorritec.polnav.mobile.manager

internal class DescendingRealLocKmComparator : Comparator<TurnEventContext> {
    override fun compare(o1: TurnEventContext, o2: TurnEventContext): Int {
        return compareValues(o2.startKm, o1.startKm)
    }
}
