/*
 * Orders TurnEventContext items by startKm, smallest first.
 */
package com.dorritec.polnav.mobile.manager

class EventOrderComparator : Comparator<TurnEventContext> {
    override fun compare(o1: TurnEventContext, o2: TurnEventContext) =
            compareValues(o1.startKm, o2.startKm)
}
