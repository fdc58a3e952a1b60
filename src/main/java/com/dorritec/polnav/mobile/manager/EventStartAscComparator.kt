/*
 * Sorts events by startKm ascending, so lower kilometre markers come first.
 */
package com.dorritec.polnav.mobile.manager

class EventStartAscComparator : Comparator<EventObject> {
    override fun compare(o1: EventObject, o2: EventObject) =
            compareValues(o1.startKm, o2.startKm)
}
