/*
 * Sorts events by startKm descending by swapping the compareValues arguments.
 */
package com.dorritec.polnav.mobile.manager

class EventStartDescComparator : Comparator<EventObject> {
    override fun compare(o1: EventObject, o2: EventObject) =
            compareValues(o2.startKm, o1.startKm)
}
