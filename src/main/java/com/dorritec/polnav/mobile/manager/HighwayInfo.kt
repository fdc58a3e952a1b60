package com.dorritec.polnav.mobile.manager

/**
 * A highway point on the route (interchange, service area, toll station): its engine id, the point's
 * name and its road (kmValue: the engine's name and real-location name, names[0] and names[1]), its
 * kilometre in tenths, the driving direction text and the kind of point ahead.
 */
data class HighwayInfo(
    val id: Int,
    val nameValue: String,
    val kmValue: String,
    val realLocKmValue: Int,
    val directionValue: String,
    val aheadType: Int
) {
    /** The kilometre as shown, e.g. 1234 tenths gives "123.4". */
    val displayKmValue: String get() = (realLocKmValue.toFloat() / 10).toString()
}
