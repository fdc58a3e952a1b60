package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.app.PolnavAndroidApplication

/** Looks up the next turn and collects the events between the given position and it. */
internal class TurnHeadLookup(
    private val app: PolnavAndroidApplication,
    private val turnIndex: Int,
    private val list: ArrayList<TurnEventContext>,
) : (String, Int) -> Unit {
    override fun invoke(head: String, mile: Int) {
        val turnId = app.routePlanner.GetNextTurn(turnIndex)
        // A null turn id throws here before the collector runs.
        EventManager.readTurnAtHighwayLocation(app.routePlanner, turnId!!, TurnTailDedupeCollector(head, mile, list))
    }
}
