/*
 * Orders turn event contexts by start kilometre, smallest first, via compareValues.
 */
package com.dorritec.polnav.mobile.manager

internal class AscendingRealLocKmComparator : Comparator<TurnEventContext> {
    override fun compare(o1: TurnEventContext, o2: TurnEventContext): Int {
        return compareValues(o1.startKm, o2.startKm)
    }
}
