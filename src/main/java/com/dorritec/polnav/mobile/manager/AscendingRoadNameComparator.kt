package com.dorritec.polnav.mobile.manager

/** Sorts events ascending by road name value. */
internal class AscendingRoadNameComparator : Comparator<EventObject> {
    /**
     * compareValues puts null road names before all non-null ones.
     */
    override fun compare(o1: EventObject, o2: EventObject): Int {
        return compareValues(o1.roadName, o2.roadName)
    }
}
