/*
 * Reads a CMS XML file with the Android pull parser and collects the CMSID, DataCollectTime and
 * Text of each CMSLive element into a CmsData. Each message that matches the expected pattern
 * becomes one or two EventObject values in the shared entries list. loadFile must run first, since
 * only it creates entries; parseRecords just appends to that list. After parsing, EventManager's
 * CMS events are removed and the new entries are added in road-name order.
 */
package com.dorritec.polnav.mobile.event

import com.dorritec.polnav.mobile.manager.EventManager.extractRoadName
import com.dorritec.polnav.mobile.manager.EventManager.parseDistanceFromText
import com.dorritec.polnav.mobile.manager.EventManager.parseDistanceToEvent
import com.dorritec.polnav.mobile.manager.EventManager.isEastOrSouth
import android.util.Xml
import com.dorritec.polnav.mobile.manager.EventManager
import com.dorritec.polnav.mobile.manager.EventObject
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 專門處理週邊 CMS 檔案的事件
 * # Warning
 * * endKM不一定會有值，於format時最好加上防呆
 */
object CmsLoader {

    /**
     * 事件 Keywords
     */
    private const val eventKeywords = "路肩開放|施工|散落物|移動作業|清掃|事故|故障車|壅塞|濃霧"

    /**
     * tag
     */
    private val TAG = "CMS"

    /**
     * 組合事件描述文字；endKM 為 -1 時不加上里程區間
     */
    private fun formatRoadText(text: String, endKM: Int): String {
        // Keeps only the text before the first "K", or the whole text if there is none; for
        // example, endKM 125 gives "到12.5k 之間" followed by that prefix.
        val roadInfo = text.substringBefore("K")
        val roadText = if (endKM != -1) "到${endKM.toDouble() / 10}k 之間$roadInfo" else roadInfo
        // Removes "請小心" and "請小心駕駛" wherever they appear.
        return roadText.replace("請小心(駕駛)?".toRegex(), "")
    }

    /**
     * 事件對像陣列
     */
    var entries: ArrayList<EventObject>? = null

    /**
     * 解析 CMS 事件訊息，並加入 [entries]
     * @param cms CMS data
     * @return 目前的 [entries]
     */
    private fun parseRecords(cms: CmsData): ArrayList<EventObject>? {
        // A message matches only if it has a road mark (快, 台 or 國 plus digits), a direction and a
        // kilometre value ending in K, such as "12.5K" or "10-12.5K", followed later by one of the
        // event keywords.
        val locationRegex = "[快台國]\\d+.*[東南西北雙]向?.*([.\\d]+-)?[.\\d]+K.*(?=$eventKeywords)".toRegex()
        locationRegex.containsMatchIn(cms.Text)
        if (locationRegex.containsMatchIn(cms.Text)) {
            // Messages containing digits followed by 日 or 時 are skipped and add no event.
            if (!cms.Text.contains("\\d+[日時]".toRegex())) {
                val originId = cms.CMSID
                // The first keyword found in the text becomes the event type.
                val eventType = eventKeywords.toRegex().find(cms.Text)?.value.toString()
                val isNorth = cms.Text.isEastOrSouth()
                val roadId = cms.Text.extractRoadName().orEmpty()
                val updateTime = parseTimestamp(cms.DataCollectTime)
                val description = formatRoadText(cms.Text, cms.Text.parseDistanceToEvent())
                val sKm = cms.Text.parseDistanceFromText()
                val eKm = cms.Text.parseDistanceToEvent()

                // Every CMS event gets the fixed priority 5.
                val newEvent = EventObject(
                    type = eventType,
                    startKm = sKm,
                    endKmValue = eKm,
                    isOrientationValue = isNorth,
                    roadName = roadId,
                    descriptionText = description,
                    source = originId,
                    updateTime = updateTime,
                    priority = 5)

                // A two-way message becomes two events, one for each orientation.
                if (cms.Text.contains("雙向")) {
                    if (cms.Text.parseDistanceToEvent() != -1) {
                        // The copy whose start is below its end gets orientation true, and the
                        // reversed copy gets false. For example, with start 100 and end 125, the
                        // first copy runs 100→125 and the second runs 125→100, with its
                        // description built from the start distance.
                        val hasTwins = cms.Text.parseDistanceFromText() < cms.Text.parseDistanceToEvent()
                        entries?.add(newEvent.copy(
                            isOrientationValue = hasTwins,
                            startKm = cms.Text.parseDistanceFromText(),
                            endKmValue = cms.Text.parseDistanceToEvent()))
                        entries?.add(newEvent.copy(
                            isOrientationValue = !hasTwins,
                            startKm = cms.Text.parseDistanceToEvent(),
                            endKmValue = cms.Text.parseDistanceFromText(),
                            descriptionText = formatRoadText(cms.Text, cms.Text.parseDistanceFromText())))
                    } else {
                        // Without an end distance, both copies keep the same range and differ only
                        // in orientation.
                        entries?.add(newEvent.copy(isOrientationValue = true))
                        entries?.add(newEvent.copy(isOrientationValue = false))
                    }
                }
                else entries?.add(newEvent)
            }
        } else {
            if (cms.Text.contains("路肩"))
                if (cms.Text.contains("開放"))
                    cms.Text.contains("大客車")
        }

        // Returns the list that loadFile then assigns back to entries; this is null if loadFile
        // has not created it.
        return entries
    }

    /**
     * 解析時間字串，例如 "2021-12-15T08:45:00+08:00"
     * # Example
     * ```kt
     * parseTimestamp("2021-12-15T08:45:00+08:00")
     * ```
     * @return [Long] epoch time(msec)
     */
    private fun parseTimestamp(timeText: String): Long {
        // The XXX pattern accepts an ISO offset such as "+08:00".
        val inputFormat = "yyyy-MM-dd'T'HH:mm:ssXXX"
        val locale = Locale.TAIWAN
        // Yields 0 when parse returns null or the text cannot be parsed.
        return try {
            SimpleDateFormat(inputFormat, locale)
                .parse(timeText)?.time ?: 0
        } catch (e: ParseException) {
            0
        }
    }

    /**
     * 回傳 TAG 字串
     * @return [String] of "CMS"
     */
    fun getTag(): String {
        return TAG
    }

    /**
     * 載入 CMS XML 檔案
     * @param pathName file path of `String` type
     */
    fun loadFile(pathName: String?) {
        // Each call starts a fresh list, so earlier results are dropped; with a null path the list
        // stays empty and the removal below still runs.
        entries = ArrayList()
        if (pathName != null) {
            var current = CmsData()

            // Get the file
            val file = File(pathName)

            // Create the XML pull parser
            val pullParser = Xml.newPullParser()
            // Opening the file happens before the try block, so if the file is missing the
            // exception propagates and EventManager is left unchanged.
            val reader = file.inputStream().bufferedReader()
            try {
            pullParser.setInput(reader)

            // Parse the XML document
            while (pullParser.eventType != XmlPullParser.END_DOCUMENT) {
                // Only start and end tags are handled. nextText leaves the parser on the matching
                // end tag, and next() below moves past it.
                when (pullParser.eventType) {
                    XmlPullParser.START_TAG -> {
                        when (pullParser.name) {
                            "CMSID" -> current.CMSID = pullParser.nextText()
                            "DataCollectTime" -> current.DataCollectTime = pullParser.nextText()
                            "Text" -> current.Text = pullParser.nextText()
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (pullParser.name) {
                            "CMSLive" -> {
                                // Each closing CMSLive tag completes one record; the fields are
                                // then reset so values don't carry over to the next record.
                                entries = parseRecords(current)
                                current = CmsData() // Reset the current object
                            }
                        }
                    }
                }
                pullParser.next()
            }

            } finally {
                // Close the input stream
                reader.close()
            }
        }
        // This is reached only after the whole file has parsed, so an exception thrown while
        // parsing leaves the previous events in place.
        EventManager.removeCmsEvents()
        // update the CMS events with current latest data, sorted by road name
        entries!!.sortedBy { it.roadName }
            .forEach {
                // Each event is passed with an empty callback.
                EventManager.addOrUpdateEvent(it) { }
            }
    }
}
