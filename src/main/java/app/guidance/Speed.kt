/*
 * Formats a speed held in two native wide-character buffers of 24 elements each, by appending the
 * localized unit text to the value text.
 */
package app.guidance

import com.googlecode.javacpp.WCharPointer
import com.dorritec.polnav.mobile.util.ResourceHelper

data class Speed(
    val value: WCharPointer = WCharPointer(24),
    val unit: WCharPointer = WCharPointer(24)
) {
    override fun toString(): String =
        value.string + ResourceHelper.getInstance().getLocalizedString(unit.string)
}
