/*
 * Reads the description, time and type of the event at a fixed engine index, and turns it into a
 * PBS EventObject only if the description gives a kilometre position.
 */
package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.jni.Polnav6
import com.dorritec.polnav.mobile.manager.EventManager.extractRoadName
import com.dorritec.polnav.mobile.manager.EventManager.isEastOrSouth
import com.dorritec.polnav.mobile.manager.EventManager.parseDistanceFromText

/** Reports a PBS traffic event when its description gives a kilometre position. */
internal class PbsEventReporter(
    private val engine: Polnav6.CNaviEngine,
    private val index: Int,
) : (String, Int) -> Unit {
    override fun invoke(roadName: String, sign: Int) {
        val content = EventManager.getEventDescription(engine, index)
        val time = EventManager.getEventTimeMillis(engine, index)
        val type = EventManager.getEventTypeName(engine, index)
        // Only text with 在, then digits or dots, then 公里 is reported; anything else adds no event.
        if (Regex("在[\\d.?]+公里").containsMatchIn(content)) {
            val roadClass = roadName.extractRoadName().orEmpty()
            // Direction comes from the raw road name, not the extracted one.
            val direction = roadName.isEastOrSouth()
            // The stored text is what follows the first 公里, so "在12.5公里处施工" keeps "处施工".
            EventManager.addOrUpdateEvent(
                EventObject(
                    type = type,
                    roadName = roadClass,
                    isOrientationValue = direction,
                    startKm = content.parseDistanceFromText(),
                    descriptionText = Regex("(?<=公里).*").find(content)!!.value,
                    priority = EventManager.getEventPriority(type),
                    updateTime = time,
                    source = "PBS",
                ),
                NoOpReportHandler,
            )
        }
    }
}
