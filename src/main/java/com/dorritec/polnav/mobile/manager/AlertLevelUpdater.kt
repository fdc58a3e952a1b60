/*
 * Replaces the event held in the shared ref with a copy whose endKmValue is end truncated to Int,
 * e.g. 12.9f becomes 12.
 */
package com.dorritec.polnav.mobile.manager

import kotlin.jvm.internal.Ref

/**
 * 更新事件的結束公里數。
 */
class AlertLevelUpdater(private val eventRef: Ref.ObjectRef<EventObject>) {
    fun updateAlertLevel(start: Float, end: Float) {
        eventRef.element = eventRef.element.copy(
                endKmValue = end.toInt()
        )
    }
}
