package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.manager.EventManager.isEastOrSouth
import com.dorritec.polnav.mobile.jni.Polnav6

/** Removes the first item when the turn has passed the first upcoming highway position in the road's direction. */
internal class HighwayNextNFilter(
    private val info: Polnav6.sdkHighwayNextNInfo_S,
    private val list: ArrayList<TurnEventContext>,
) : (String, Int) -> Unit {
    override fun invoke(roadName: String, realLocKm: Int) {
        val pos = info.position(0)
        // Compares names[1], not names[0]; a turn on any other road leaves list unchanged.
        if (roadName == pos.getNames()[1]) {
            if (roadName.isEastOrSouth()) {
                // removeFirst throws on an empty list. Equal km removes the item in both
                // directions.
                if (realLocKm >= pos.realLocKm()) list.removeFirst()
            } else {
                if (realLocKm <= pos.realLocKm()) list.removeFirst()
            }
        }
    }
}
