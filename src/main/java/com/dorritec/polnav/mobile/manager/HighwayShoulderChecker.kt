/*
 * Decides whether the current highway position lies inside an alert event of one fixed type and
 * reports the outcome in three ways: diagnostic text in result, the opened flag and the onEvent
 * callback. An event matches when it is on the same road and direction and its kilometre span
 * contains the position. A CMS-sourced match opens the shoulder at once. Otherwise the first match
 * opens it only if one of its time ranges has today's weekday bit and covers the current HHmm
 * time. This class only ever sets opened to true and never clears it.
 */
package com.dorritec.polnav.mobile.manager

import com.dorritec.polnav.mobile.manager.EventManager.isEastOrSouth
import com.dorritec.polnav.mobile.jni.Polnav6

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * 路肩開放行為。
 */
class HighwayShoulderChecker(
    private val result: Ref.ObjectRef<String>,
    private val opened: Ref.BooleanRef,
    private val onEvent: (String) -> Unit
) {

    fun checkHighwayShoulder(highwayInfo: Polnav6.sdkHighwayInfo_S) {
        if (EventManager.alertEventList.isNotEmpty()) {

            // 讀取當前高速公路編號(ex.一號 三號..)
            val currentRoadName =
                highwayInfo.currentPos().names[0]

            // 高速公路公里(ex 200公里)
            val currentKm =
                highwayInfo.currentPos().value()

            // The list is filtered while its monitor is held, so writers that lock the same list
            // cannot change it during the scan. The returns inside the block release the lock.
            synchronized(EventManager.alertEventList) {
                // 過濾資料
                val eventList = EventManager.alertEventList
                    .filter { it.type == "\u8def\u80a9\u958b\u653e" }
                    .filter {
                        // The road match works by substring: the current road name must contain
                        // the event's road name, and the isEastOrSouth direction must equal the
                        // event's orientation.
                        currentRoadName.contains(it.roadName.toString()) &&
                                currentRoadName.isEastOrSouth() == it.isOrientationValue
                    }
                    .filter {
                        // 起點公里數可能大於終點公里數，兩個方向都要判斷
                        ((currentKm <= it.endKmValue && it.startKm <= currentKm)
                                || (currentKm in it.startKm downTo it.endKmValue))
                    }

                // eventList now holds the events whose span contains currentKm in either order.
                // For example, with start 10 and end 20, a currentKm of 15 passes the first test,
                // and with start 20 and end 10 it passes the downTo range.
                if (eventList.isEmpty()) {
                    // 進入非路肩開放路段
                    result.element = "\u975e\u8def\u80a9\u958b\u653e\u8def\u6bb5"
                } else {
                    // 進入路肩開放路段
                    result.element = "\u9032\u5165\u8def\u80a9\u958b\u653e\u8def\u6bb5"

                    // 判斷是否有來源為CMS的動態開放資訊
                    if (eventList.any { it.source == "CMS" }) {
                        // A CMS match takes priority over time ranges: opened is set and the
                        // method returns without checking any schedule.
                        opened.element =true

                        // event開啟路肩開放
                        val event = eventList.firstOrNull()
                        // eventList is non-empty in this branch, so onEvent always fires exactly
                        // once here.
                        event?.let {
                            onEvent("\u8def\u80a9\u958b\u653e")
                        }

                        // The CMS-sourced events are appended through the list's toString.
                        result.element += "\u6b64\u8def\u6bb5\u6709\u512a\u5148\u8003\u91cf\u7684CMS \u52d5\u614b\u958b\u653e\u8cc7\u8a0a: " +
                                eventList.filter { it.source == "CMS" }
                        return
                    }

                    // Only the first matching event's schedule is used, and the elvis return
                    // cannot trigger because the list is non-empty.
                    val acquiredEvent = eventList.firstOrNull() ?: return

                    // 開放時間格式為0708

                    // 現在幾點
                    val currentHourMinute =
                        SimpleDateFormat("HHmm", Locale.TAIWAN)
                            .format(Calendar.getInstance().time)
                            .toInt()

                    // One bit per weekday, indexed by Calendar.DAY_OF_WEEK (1 = Sunday to 7 =
                    // Saturday): Sunday maps to 64 and Saturday to 1, and index 0 is never used.
                    val dayOfWeekErgo = listOf(0, 64, 32, 16, 8, 4, 2, 1)

                    // 今天星期幾
                    val today =
                        Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

                    // An endKmValue of -1 skips the schedule check entirely, so opened stays
                    // unchanged and onEvent is not called.
                    if (acquiredEvent.endKmValue == -1) {
                        result.element += "\u8def\u80a9\u8cc7\u8a0a\u89e3\u6790\u7570\u5e38\uff0c\u53d6\u5f97endKM=-1\u3002"
                    } else {
                        // 開放日
                        val openDay = acquiredEvent.timeRanges
                        result.element += ": \u627e\u5230\u5408\u683c\u4e8b\u4ef6\uff1a" +
                                acquiredEvent.formatKilometers() + ": \u958b\u653e\u6642\u9593\u6bb5\uff1a" + openDay


                        // 取得今天星期幾有開放的時間段
                        val openDays =
                            if (openDay != null) {
                                // Keeps the ranges whose flagsValue has today's bit set. On Monday
                                // (DAY_OF_WEEK 2) the mask is 32, so flagsValue 96 matches and 64
                                // does not.
                                openDay.filter {
                                    (it.flagsValue and dayOfWeekErgo[today]
                                            != 0)
                                }
                            } else {
                                // When timeRanges is null, openDays stays null and the later any
                                // check yields null == true, which is false, so nothing opens.
                                null
                            }
                        // Style 1 is Calendar.SHORT, which gives the abbreviated weekday name in
                        // the Taiwan locale.
                        result.element += ", \u5c0d\u61c9\u5230" +
                                Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, 1, Locale.TAIWAN) +
                                " \u9019\u5929\u958b\u653e\u6642\u6bb5" +
                                openDays

                        result.element += ", \u76ee\u524d\u6642\u9593\u4f4d\u65bc\u958b\u653e\u6642\u9593\u6bb5\uff1a" +
                                openDays?.firstOrNull {
                                    // currentHourMinute is HHmm parsed as Int, so 07:08 gives 708.
                                    // A range with startValue 700 and endValue 900 matches it, and
                                    // both ends are inclusive.
                                    it.endValue >= currentHourMinute
                                            && it.startValue <= currentHourMinute
                                }

                        // 現在時間位於開放時間段內才開放路肩
                        if (openDays?.any {
                                it.endValue >= currentHourMinute
                                        && it.startValue <= currentHourMinute
                            } == true) {
                            // Opening requires both today's weekday bit and the current time
                            // inside a range. onEvent then receives a different fixed string from
                            // the one used on the CMS path.
                            opened.element =true

                            // 開放路肩
                            onEvent("\u8def\u80a9\u958b\u653e\u9650\u5f80\u51fa\u53e3")
                        }
                    }
                }
            }
        } else {
            // With an empty alert list no matching runs, and opened and onEvent are left
            // untouched.
            result.element = "empty alert list."
        }
    }
}
