package com.dorritec.polnav.mobile.manager

/** Adds the events between two positions on the same road, skipping the head position and duplicate labels. */
internal class TurnTailDedupeCollector(
    private val head: String,
    private val mile: Int,
    private val list: ArrayList<TurnEventContext>,
) : (String, Int) -> Unit {
    override fun invoke(roadName: String, mileRight: Int) {
        // Nothing is added unless the turn lies on the same road as head.
        if (head == roadName) {
            EventManager.getEventsByNameAndMile(head, mile, mileRight).forEach { eventItem ->
                if (eventItem.startKm == mile) return@forEach
                // Events starting exactly at mile were skipped above, so the head position stays
                // out of list.
                val candidate = EventManager.buildEventItem(eventItem, head)
                // A candidate is added only if no item already in list, including earlier ones,
                // has the same label.
                list.firstOrNull { existing -> existing.roadName == candidate.roadName }
                    ?: list.add(candidate)
            }
        }
    }
}
