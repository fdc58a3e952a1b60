/*
 * Writes a highway label into the shared holder when invoked, so the caller reads the result from
 * that holder afterwards.
 */
package com.dorritec.polnav.mobile.manager

import com.googlecode.javacpp.WCharPointer
import kotlin.jvm.internal.Ref

/** Builds the label: prefix + "name-<km>k " + the text of the pointer. */
internal class HighwayLabelBuilder(
    private val holder: Ref.ObjectRef<String>,
    private val prefix: String,
    private val pointer: WCharPointer,
) : (String, Int) -> Unit {
    override fun invoke(roadName: String, realLocKm: Int) {
        // Divides by 10 as a float, so 1234 gives "name-123.4k " before the adjusted pointer text.
        holder.element = prefix + roadName + "-" + realLocKm.toFloat() / 10 + "k " +
            EventManager.getNaviSession().adjustRoadName(pointer)
    }
}
