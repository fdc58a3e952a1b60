package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.app.PolnavAndroidApplication
import com.dorritec.polnav.mobile.jni.Polnav6

/** Looks up the next turn and collects the highway events up to it. */
internal class HighwayTurnLookup(
    private val app: PolnavAndroidApplication,
    private val turnIndex: Int,
    private val list: ArrayList<TurnEventContext>,
) : (Polnav6.sdkHighwayInfo_S) -> Unit {
    override fun invoke(highwayInfo: Polnav6.sdkHighwayInfo_S) {
        // If GetNextTurn returns null, the !! throws and no events are added to list.
        val turnId = app.routePlanner.GetNextTurn(turnIndex)
        EventManager.readTurnAtHighwayLocation(app.routePlanner, turnId!!, HighwayTurnCollector(highwayInfo, list))
    }
}
