package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.manager.EventManager.isEastOrSouth
import com.dorritec.polnav.mobile.jni.Polnav6

/** Removes the last item when the last upcoming highway position lies beyond the turn in the road's direction. */
internal class HighwayPrevNFilter(
    private val info: Polnav6.sdkHighwayNextNInfo_S,
    private val mile: Int,
    private val list: ArrayList<TurnEventContext>,
) : (String, Int) -> Unit {
    override fun invoke(turnHighwayName: String, realLocKm: Int) {
        // mile acts as a count, so mile - 1 is the last position and mile must be at least 1.
        val next = info.position(mile - 1)
        if (turnHighwayName == next.getNames()[1]) {
            if (turnHighwayName.isEastOrSouth()) {
                // The comparisons are strict, unlike HighwayNextNFilter, so equal km keeps the
                // last item.
                if (next.realLocKm() > realLocKm) list.removeLast()
            } else {
                if (next.realLocKm() < realLocKm) list.removeLast()
            }
        }
    }
}
