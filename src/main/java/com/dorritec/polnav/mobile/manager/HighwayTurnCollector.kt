package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.jni.Polnav6

/** Adds the events on the current highway between its current position and the given mile. */
internal class HighwayTurnCollector(
    private val highwayInfo: Polnav6.sdkHighwayInfo_S,
    private val list: ArrayList<TurnEventContext>,
) : (String, Int) -> Unit {
    override fun invoke(roadName: String, mile: Int) {
        val pos = highwayInfo.currentPos()
        // getNames() must be non-empty. The callback's roadName is ignored, and the road comes
        // from the current position.
        val highway = Pair(pos.getNames()[0], pos.value())

        // Events run from the current position's value up to mile.
        EventManager.getEventsByNameAndMile(highway.first, highway.second, mile).forEach {
            list.add(EventManager.buildEventItem(it, highway.first))
        }
    }
}
