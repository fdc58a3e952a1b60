package com.dorritec.polnav.mobile.manager

/**
 * A highway point on the route (interchange, service area, toll station): its engine id, the road
 * name (kmValue), the point's name, its kilometre in tenths, the driving direction text and the
 * kind of point ahead.
 */
data class HighwayInfo(
    val id: Int,
    val kmValue: String,
    val nameValue: String,
    val realLocKmValue: Int,
    val directionValue: String,
    val aheadType: Int
) {
    /** The kilometre as shown, e.g. 1234 tenths gives "123.4". */
    val displayKmValue: String get() = (realLocKmValue.toFloat() / 10).toString()
}
