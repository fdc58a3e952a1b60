/*
 * logEvent reads the formatted kilometres, orientation and time ranges of the event held in the
 * shared ref, and it returns nothing.
 */
package com.dorritec.polnav.mobile.manager

import java.util.Objects

import kotlin.jvm.internal.Ref

/**
 * 讀取事件資訊，不輸出記錄。
 */
class EventLogger(private val eventRef: Ref.ObjectRef<EventObject>) {
    fun logEvent(event: EventObject) {
        eventRef.element.formatKilometers()
        eventRef.element.isOrientationValue
        Objects.toString(eventRef.element.timeRanges)
    }
}
