/*
 * Immutable turn record holding an id, a distance, a time and integer longitude and latitude.
 */
package app.guidance

import com.dorritec.polnav.mobile.jni.Polnav6

data class TurnInfo(
    val id: Polnav6.sdkTurnInfoId,
    val distance: Distance2,
    val time: Speed,
    val Longitude: Int,
    val Latitude: Int
) {
    /**
     * Labels each of the five fields by name, in constructor order.
     */
    override fun toString(): String {
        return "Turn(id=$id, distance=$distance, time=$time, Longitude=$Longitude, Latitude=$Latitude)"
    }
}
