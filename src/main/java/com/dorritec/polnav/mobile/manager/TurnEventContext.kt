package com.dorritec.polnav.mobile.manager

import app.guidance.Coordinate

/**
 * One row of the turn and highway-event list: a turn of the route, a highway point or an event.
 * trafficFlowLevels holds the traffic levels at its start and end; startKm is in tenths of a km.
 */
data class TurnEventContext(
    val trafficFlowLevels: Pair<Int, Int> = 0 to 0,
    val routeIndex: Int = 0,
    val distanceText: String? = null,
    val roadName: String = "",
    val descriptionText: String? = null,
    val distanceMeters: String? = null,
    val eventNumber: Int = -1,
    val errorMessage: String? = null,
    val startKm: Int = 0,
    val startKmDisplay: Boolean = false,
    val eventGroupKey: String? = null,
    val eventDescription: EventObject? = null,
    val coordinate: Coordinate? = null
)
