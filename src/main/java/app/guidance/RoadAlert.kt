/*
 * Immutable road alert that adds an icon, a priority, a coordinate and a street name to the
 * reason, value, unit and optional detail.
 */
package app.guidance

import com.dorritec.polnav.mobile.jni.Polnav6

data class RoadAlert(
    val icon: Polnav6.fiImagePointer,
    val priority: Int,
    val coordinate: Coordinate,
    val streetName: String,
    val streetId: Polnav6.sdkStreetId,
    val reason: Pair<Int, String>,
    val value: String,
    val unit: String,
    val detail: String?
) {
    /**
     * Leaves out icon and streetId; a null detail prints as null.
     */
    override fun toString(): String {
        return "$streetName,$reason,$value,$unit, $detail, $priority,$coordinate"
    }
}
