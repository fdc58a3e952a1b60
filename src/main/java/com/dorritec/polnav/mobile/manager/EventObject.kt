package com.dorritec.polnav.mobile.manager

/**
 * 高速公路事件（路況、路肩開放、CMS 訊息）。
 *
 * Kilometres are in tenths of a km (92.5 km is 925); an end of -1 means the event has no end.
 * isOrientationValue is true for the east- or southbound carriageway.
 */
data class EventObject(
    val type: String = "",
    val roadName: String = "",
    val isOrientationValue: Boolean = false,
    val startKm: Int = -1,
    val descriptionText: String = "",
    val priority: Int = 0,
    val updateTime: Long = 0L,
    val endKmValue: Int = -1,
    val source: String = "",
    val timeRanges: List<OpenTimeSpan> = emptyList()
) {
    /** "92.5k" or, with an end, "92.5k-98k". */
    fun formatKilometers(): String =
        (startKm / 10f).toString() + "k" + if (endKmValue == -1) "" else "-" + (endKmValue / 10f) + "k"

    /** The description on one line, without the spaces and line breaks of the source text. */
    fun getCleanDescription(): String = descriptionText.replace(Regex("\\s+"), " ").trim()
}
