package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.jni.Polnav6

/** Reports a PBS traffic event when its description gives a kilometre position. */
internal class PbsEventReporter(
    private val engine: Polnav6.CNaviEngine,
    private val index: Int,
) : (String, Int) -> Unit {
    override fun invoke(roadName: String, sign: Int) {
        // The description, time and type are fetched even for events that the check below then
        // drops.
        val content = EventManager.fetchEventDescription(engine, index)
        val time = EventManager.fetchEventTimeMillis(engine, index)
        val type = EventManager.fetchEventTypeName(engine, index)
        // Only text like 在12.5公里 passes. Because a match contains 公里, the later lookbehind find
        // always matches, possibly as an empty string, so its !! cannot throw.
        if (Regex("在[\\d.?]+公里").containsMatchIn(content)) {
            val roadClass = EventManager.extractFreewayNumber(roadName)
            val direction = EventManager.isEastOrSouth(roadName)
            EventManager.addOrUpdateEvent(
                EventObject(
                    eventTypeValue = type,
                    roadClassName = roadClass,
                    directionIsEastOrSouth = direction,
                    montage = sign,
                    roadNameValue = Regex("(?<=公里).*").find(content)!!.value,
                    eventIndex = index,
                    dateSource = "PBS",
                    dateSequence = 0,
                    reportTime = time,
                    startKm = EventManager.extractStartKm(content),
                    eventLocation = EventManager.fetchEventLocation(engine, index),
                    null,
                    eventLavel = EventManager.fetchEventSeverity(type),
                ),
                NoOpReportHandler,
            )
        }
    }
}
