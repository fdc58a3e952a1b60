/*
 * Immutable alert data for one street: a reason pair, a value, its unit and an optional detail.
 */
package app.guidance

import com.dorritec.polnav.mobile.jni.Polnav6

data class AlertDetail(
    val streetId: Polnav6.sdkStreetId,
    val reason: Pair<Int, String>,
    val value: String,
    val unit: String,
    val detail: String?
){
    /**
     * Leaves out streetId, and a null detail prints as null.
     */
    override fun toString(): String {
        return "$reason, $value,$unit,$detail"
    }


}
