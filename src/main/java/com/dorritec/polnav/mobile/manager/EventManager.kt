/*
 * Gathers highway traffic events and route turns and turns them into rows for turn and event
 * lists. Events go into two shared synchronized lists only through addOrUpdateEvent, which drops
 * duplicates and keeps each list sorted by startKm. Row builders such as buildTurnList and
 * getDirectionHighwayEventList walk the route planner's turns; for each turn they put sorted event
 * rows from the native engine ahead of one turn row. setupDownload starts timers that keep XML
 * files in app storage up to date and clear CMS-sourced events. Kilometre positions are passed
 * around as integer tenths of a kilometre.
 */
package com.dorritec.polnav.mobile.manager

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import com.google.gson.Gson
import com.googlecode.javacpp.BoolPointer
import com.googlecode.javacpp.FloatPointer
import com.googlecode.javacpp.IntPointer
import com.googlecode.javacpp.WCharPointer
import com.dorritec.polnav.mobile.R
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager
import com.dorritec.polnav.mobile.app.MobileApplication
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication
import com.dorritec.polnav.mobile.comm.AppConstants
import com.dorritec.polnav.mobile.jni.Polnav6.CConfigManager
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine
import com.dorritec.polnav.mobile.jni.Polnav6.CRoutePlanner
import com.dorritec.polnav.mobile.jni.Polnav6.PolnavApplication
import com.dorritec.polnav.mobile.jni.Polnav6.sdkHighwayInfo_S
import com.dorritec.polnav.mobile.jni.Polnav6.sdkHighwayNextNInfo_S
import com.dorritec.polnav.mobile.jni.Polnav6.sdkHighwayPtInfo_S
import com.dorritec.polnav.mobile.jni.Polnav6.sdkTurnInfoId
import com.dorritec.polnav.mobile.util.ResourceHelper
import com.dorritec.polnav.mobile.util.getHighwayInfos
import com.dorritec.polnav.mobile.util.getNextTurnInfo
import app.guidance.Coordinate as GeoPoint
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.SAXException

/**
 * Being a Kotlin object, its lists, timers and summaries are shared across the process, and init
 * runs once, on first access.
 */
object EventManager : FinishListener {
    /**
     * Log tag for every Timber call in this object.
     */
    const val TAG = "Traffic2.0"

    private const val DESC_KEY = "desc"
    private const val EVENT_TIME_KEY = "eventTime"
    private const val EVENT_TYPE_KEY = "eventType"

    /**
     * Search radius passed to GetNearestHighwayCCTVAtPosition by both hasNearbyCctv and
     * getNearbyCctvId.
     */
    private const val SEARCH_RADIUS = 0.5f

    const val GRID_SIZE: Int = 9

    /**
     * Timer for the periodic XML downloads. setupDownload cancels and replaces it, and its own
     * task cancels and clears it once traffic is no longer enabled.
     */
    internal var downloadTimer: Timer? = null

    /**
     * Period of the XML download task: 300000 ms is five minutes.
     */
    private const val REFRESH_INTERVAL_MS = 300_000L

    private var setupDone = false

    private var loaded: Boolean = false

    private var debugFilePath: String? = null
    /**
     * Time of the last block that runThrottled ran. lastRefreshTime below gates
     * refreshTrafficEvents to one pass per 5000 ms.
     */
    private var lastActionTime = 0L
    private var lastRefreshTime = 0L

    /**
     * Holds every event whose type differs from the one type string that addOrUpdateEvent sends to
     * alertEventList. The synchronized wrapper only guards single calls, so iteration and compound
     * checks here lock on the list itself.
     */
    private val eventObjectList = Collections.synchronizedList(ArrayList<EventObject>())
    /**
     * Receives only events with the type string checked in addOrUpdateEvent, which is the type
     * parseTisvData gives every event it builds. saveTisvEvents writes out the entries whose
     * source is tisv.
     */
    internal val alertEventList = Collections.synchronizedList(ArrayList<EventObject>())

    /**
     * Navigation application handle taken from MobileApplication on first access and replaceable
     * through setNaviSession. Every engine and route-planner call in this object goes through it.
     */
    internal var naviSession: PolnavAndroidApplication = MobileApplication.getInstance().getPolnavApplication()

    internal val tickTimer = Timer()

    /**
     * The CMS task runs on this one timer, which is never replaced. setupDownload cancels the
     * previous task through cmsTask before it schedules a new one.
     */
    private val cmsTimer = Timer()

    private var cmsTask: TimerTask? = null

    /**
     * Tags already reported by getEventSeverity. The route listener below clears it, which lets
     * every tag be reported again.
     */
    internal val seenTags = ArrayList<String>()

    /**
     * Well-formedness results of the three periodic downloads. Indices 0, 1 and 2 follow the order
     * in which the download task fetches its files.
     */
    internal var flags = arrayListOf(false, false, false)

    /**
     * Registers a route download callback and this object as the listener whose onFinished2
     * triggers refreshTrafficEvents.
     */
    init {
        ListenerManager.getInstance().apply {
            putRouteListener(object : DownloadCallback {
                override fun isCancelled(): Boolean {
                    // Cancellation also resets the seen tags before it reports true.
                    seenTags.clear()
                    return true
                }

                override fun onProgress(index: Int) {
                    val itinerary = ItineraryManager.getInstance().workingItinerary
                    // total is the index of the last itinerary item, so with 5 items the tags
                    // reset when index reaches 4.
                    val total = itinerary.items.size - 1
                    if (total == index) {
                        seenTags.clear()
                    }
                }

                override fun onDone() {
                    TODO("Not yet implemented")
                }
            })
            putGuidaleListener(this@EventManager)
        }
    }

    /**
     * Written by getDirectionHighwayEventList and setLastEventListSummary. lastHighwayEventText is
     * written by checkNextHighwayEvents and its setter; the getters read both back.
     */
    private var lastEventListSummary = ""
    private var lastHighwayEventText = ""

    /**
     * Yields at most one row. For index 0 the row is the car's current highway position; for a
     * later index it is the highway location of the turn before it (GetNextTurn(index - 1)). The
     * row carries the traffic levels at that point and the group key "road,km". The list is empty
     * when the native read fails.
     */
    private fun collectTurnEvents(index: Int): ArrayList<TurnEventContext> {
        val events = ArrayList<TurnEventContext>()
        val session = naviSession
        if (index == 0) {
            val engine = session.naviEngine
            readHighwayInfo(engine) { info ->
                val position = info.currentPos()
                // names[1] of the current position serves as road name, distance text and part of
                // the group key.
                val roadName = position.names[1]
                val kmTenths = position.realLocKm()
                events.add(
                    TurnEventContext(
                        trafficFlowLevels = engine.getTrafficFlowLevels(roadName, kmTenths),
                        routeIndex = index,
                        distanceText = roadName,
                        roadName = roadName,
                        eventNumber = -1,
                        startKm = kmTenths,
                        startKmDisplay = true,
                        eventGroupKey = "$roadName,$kmTenths"
                    )
                )
            }
        } else {
            // The turn index is shifted by one, so the row for turn n describes where turn n - 1
            // lies on the highway.
            val nextTurn = session.getRoutePlanner().GetNextTurn(index - 1)
            val routePlanner = session.getRoutePlanner()
            readTurnAtHighwayLocation(routePlanner, nextTurn) { roadName, kmTenths ->
                events.add(
                    TurnEventContext(
                        trafficFlowLevels = session.getNaviEngine().getTrafficFlowLevels(roadName, kmTenths),
                        routeIndex = index,
                        distanceText = roadName,
                        roadName = roadName,
                        eventNumber = -1,
                        startKm = kmTenths,
                        startKmDisplay = true,
                        eventGroupKey = "$roadName,$kmTenths"
                    )
                )
            }
        }

        return events
    }

    /**
     * The callback runs only when the engine fills the struct. Otherwise the call has no effect.
     */
    private fun readHighwayInfo(
        engine: CNaviEngine,
        l: (sdkHighwayInfo_S) -> Unit
    ) {
        val info = sdkHighwayInfo_S()
        if (engine.GetHighwayInfo(info)) l(info)
    }

    /**
     * Walks every route entry the engine counts. It skips entries that fail to load or whose
     * value() is 0, and copies names[0], names[1] and names[4] into each HighwayInfo.
     */
    private fun collectRouteHighways(engine: CNaviEngine): ArrayList<HighwayInfo> {
        val routeList = ArrayList<HighwayInfo>()
        val routeCount = engine.GetHighwayInfoOnRoute()
        for (index in 0..<routeCount) {
            val highwayInfo = sdkHighwayPtInfo_S()
            val hasInfo = engine.GetHighwayInfoOnRouteAt(index, highwayInfo)
            if (!hasInfo || highwayInfo.value() == 0) continue

            val id = highwayInfo.value()
            val roadName = highwayInfo.names[0]
            val secondName = highwayInfo.names[1]
            val realKmTenths = highwayInfo.realLocKm()
            val routeDirection = highwayInfo.names[4]
            val aheadType = highwayInfo.aheadType()

            routeList.add(HighwayInfo(id, roadName, secondName, realKmTenths, routeDirection, aheadType))
        }
        return routeList
    }

    /**
     * Asks the engine for up to 256 entries between turn index - 1 and turn index and builds one
     * row per entry. It then trims rows on the road of the starting turn that lie behind that
     * turn, and rows on the road of the next turn that lie past it. Trimming runs only when at
     * least one entry came back.
     */
    private fun collectNextHighwayEvents(
        engine: CNaviEngine,
        index: Int,
    ): ArrayList<TurnEventContext> {
        val next0Info = sdkHighwayNextNInfo_S(256)
        val next0Count = engine.GetHighwayInfoByTurn(
            index - 1,
            index,
            next0Info,
            256
        )
        val eventListResult = ArrayList<TurnEventContext>()

        run {
            for (i in 0..<next0Count) {
                val eventInfo = next0Info.position(i)

                // Title has the form names[1]-names[2] names[0], while distanceText keeps bare
                // names[1] so the trimming below can match rows by road.
                val title =
                    eventInfo.names[1] + "-" + eventInfo.names[2] + " " + eventInfo.names[0]
                val levels = naviSession.getNaviEngine().getTrafficFlowLevels(
                    roadName = eventInfo.names[1],
                    startKmTenths = eventInfo.realLocKm()
                )

                // value() times 100 goes to formatDistance as metres, so a value of 15 is
                // formatted from 1500.
                eventListResult += TurnEventContext(
                    trafficFlowLevels = levels,
                    routeIndex = index,
                    distanceText = eventInfo.names[1],
                    roadName = title,
                    descriptionText = null,
                    distanceMeters = formatDistance(naviSession.configManager, eventInfo.value().toDouble() * 100),
                    eventNumber = eventInfo.value(),
                    startKm = eventInfo.realLocKm(),
                    startKmDisplay = true,
                    eventGroupKey = eventInfo.names[1] + "," + eventInfo.realLocKm()
                )
            }
        }

        val planner = naviSession.getRoutePlanner()
        if (next0Count > 0) {
            val turnId = planner.GetNextTurn(index - 1)
            readTurnAtHighwayLocation(planner, turnId) { roadName, offsetKm ->
                // drop events on this road lying behind the start of the turn
                val ascending = roadName.isEastOrSouth()
                // Example: on a road where isEastOrSouth holds, a turn at 905 tenths removes a row
                // at 880 and keeps one at 930. On other roads the comparison flips.
                eventListResult.removeAll {
                    it.distanceText == roadName &&
                            (if (ascending) it.startKm < offsetKm else it.startKm > offsetKm)
                }
            }

            val nextTurnId = planner.GetNextTurn(index)
            readTurnAtHighwayLocation(planner, nextTurnId) { roadName, offsetKm ->
                // drop events on this road lying beyond the next turn
                val ascending = roadName.isEastOrSouth()
                // Mirror of the trim above: on an isEastOrSouth road with the next turn at 960, a
                // row at 975 goes and a row at 940 stays.
                eventListResult.removeAll {
                    it.distanceText == roadName &&
                            (if (ascending) it.startKm > offsetKm else it.startKm < offsetKm)
                }
            }
        }

        return eventListResult
    }

    /**
     * Removes the span that starts at one or two asterisks and ends at the last asterisk run,
     * because .* is greedy. "a *x* b *y* c" becomes "a  c". Text with no match comes back
     * unchanged.
     */
    internal fun getEventDescription(engine: CNaviEngine, eventIndex: Int): String {
        val raw = engine.TrafficEvent_GetDescription(eventIndex).string
        val regex = Regex("\\*{1,2}[^*].*\\*{1,2}")
        val match = regex.find(raw)
        return match?.let { raw.replace(it.value, "") } ?: raw
    }

    /**
     * The engine writes the number and the unit into two 24-wide buffers. The unit is localized
     * and appended with no space between them.
     */
    private fun formatDistance(navConfig: CConfigManager, distanceMeters: Double): String {
        val distanceBuf = WCharPointer(24)
        val unitBuf = WCharPointer(24)
        navConfig.GetDistanceFormat(distanceMeters, distanceBuf, unitBuf)
        val value = distanceBuf.string
        val unit = ResourceHelper.getInstance().getLocalizedString(unitBuf.string)
        return "$value$unit"
    }

    /**
     * Calls back with the road text and the position text read as an Int. The position text must
     * therefore be an integer string. Nothing happens when the engine reports failure.
     */
    private fun readHighwayPosition(
        engine: CNaviEngine,
        eventIndex: Int,
        p: (String, Int) -> Unit
    ) {
        val dirBuf = WCharPointer(128)
        val posBuf = WCharPointer(128)
        val ok = engine.TrafficEvent_GetTaiwanHighwayPositionText(eventIndex, dirBuf, posBuf)
        if (!ok) return

        val roadName  = dirBuf.string
        val kmPointText = posBuf.string
        p(roadName, kmPointText.toInt())
    }

    /**
     * Same pattern as readHighwayPosition, but for a route turn: it calls back with the road name
     * and the nearby position in tenths only when GetTurnAtHighwayLocation succeeds.
     */
    internal fun readTurnAtHighwayLocation(
        planner: CRoutePlanner,
        turnId: sdkTurnInfoId,
        p: (String, Int) -> Unit
    ) {
        val roadNameBuf = WCharPointer(128)
        val nearKmBuf   = WCharPointer(128)
        val ok = planner.GetTurnAtHighwayLocation(turnId, roadNameBuf, nearKmBuf)

        if (!ok) { return }

        val roadName  = roadNameBuf.string
        val kmPointText = nearKmBuf.string

        p(roadName, kmPointText.toInt())
    }

    /**
     * Turns a stored event into a row. Traffic levels span startKm to endKmValue. The title reads
     * road-km-in-kilometres followed by the type, so startKm 925 gives "-92.5k". eventNumber is
     * fixed at 1, errorMessage carries the age text, and the event itself rides along in
     * eventDescription.
     */
    internal fun buildEventItem(
        event: EventObject,
        roadName: String
    ): TurnEventContext {
        val levels = naviSession.getNaviEngine().getTrafficFlowLevels(
            roadName = roadName,
            startKmTenths = event.startKm,
            endKmTenths = event.endKmValue
        )
        val srcDesc = event.type
        val title = "" + roadName + "-" + (event.startKm.toFloat() / 10) + "k " + event.type
        val description = event.getCleanDescription()
        val kmPointDisplay = event.startKm
        // The span is relative to now, so an updateTime in the future reads as a coming time, not
        // a past one.
        val ageText = DateUtils.getRelativeTimeSpanString(event.updateTime).toString()

        return TurnEventContext(
            trafficFlowLevels = levels,
            distanceText = srcDesc,
            roadName = title,
            descriptionText = description,
            eventNumber = 1,
            errorMessage = ageText,
            startKm = kmPointDisplay,
            startKmDisplay = true,
            eventGroupKey = roadName,
            eventDescription = event
        )
    }

    private fun getEventId(engine: CNaviEngine, eventIndex: Int):String {
        return engine.TrafficEvent_GetEventIdAt(eventIndex).string
    }

    /**
     * The engine writes longitude and latitude as integers, and they are passed to the GeoPoint
     * constructor longitude first.
     */
    internal fun getEventLocation(engine: CNaviEngine, eventIndex: Int):GeoPoint {
        val longitudeMicro = IntPointer()
        val latitudeMicro = IntPointer()
        engine.TrafficEvent_GetLocationAt(eventIndex, longitudeMicro, latitudeMicro)

        return GeoPoint(longitudeMicro.get(), latitudeMicro.get())
    }

    /**
     * Runs at most once per 5000 ms. It copies every engine event that has a readable highway
     * position into the lists, and addOrUpdateEvent drops those already present, so repeated
     * refreshes add nothing twice. Events whose position read fails are skipped.
     */
    private fun refreshTrafficEvents() {
        if (System.currentTimeMillis() - lastRefreshTime >= 5000L) {
            lastRefreshTime = System.currentTimeMillis()

            val engine = naviSession.naviEngine
            val eventCount = getTrafficEventCount(engine)

            for (eventIndex in 0..<eventCount) {
                readHighwayPosition(engine, eventIndex) { roadName, startKmTenths ->
                    val type = getEventTypeName(engine, eventIndex)
                    val currentEvent = EventObject(
                        type,
                        roadName,
                        roadName.isEastOrSouth(),
                        startKmTenths,
                        getEventDescription(engine, eventIndex),
                        getEventPriority(type),
                        updateTime = getEventTimeMillis(engine, eventIndex)
                    )

                    addOrUpdateEvent(currentEvent) { }
                }
            }
        }
    }

    private fun getTrafficEventCount(engine: CNaviEngine):Int {
        return engine.TrafficEvent_GetSize()
    }

    internal fun getEventTypeName(engine: CNaviEngine, eventIndex: Int):String {
        val eventTypeInt = engine.TrafficEvent_GetTypeAt(eventIndex)
        return lookupEventTypeLabel(eventTypeInt)
    }

    /**
     * Expects a 14-digit year-to-second string. A null parse result gives 0, and text that
     * SimpleDateFormat rejects throws ParseException.
     */
    internal fun getEventTimeMillis(engine: CNaviEngine, eventIndex: Int):Long {
        val timeString = engine.TrafficEvent_GetTime(eventIndex).string
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN)
        val date = dateFormat.parse(timeString)
        return date?.time ?: 0L
    }

    /**
     * The callback runs only when the read succeeds and the engine reports at least one upcoming
     * event.
     */
    private fun readNextHighwayInfo(
        engine: CNaviEngine,
        l: (sdkHighwayInfo_S) -> Unit
    ) {
        val info = sdkHighwayInfo_S()
        if (!engine.GetNextNHighwayInfo(info)|| info.numEvent() == 0 ) return
        l(info)
    }

    /**
     * The engine gives start and end kilometres as floats. Both are scaled to tenths, so 92.5
     * becomes 925.0.
     */
    private fun readTaiwanSection(
        engine: CNaviEngine,
        roadName: WCharPointer,
        baseKm: Int,
        p: (Float, Float) -> Unit,
    ) {
        val fromKmBuf = FloatPointer()
        val toKmBuf = FloatPointer()
        val ok = engine.GetTaiwanHighwaySectionStartEndKM(roadName, baseKm, fromKmBuf, toKmBuf)
        if (!ok) return
        val fromKm = fromKmBuf.get() * 10
        val toKm = toKmBuf.get() * 10
        p(fromKm,toKm)
    }

    /**
     * Each comparison reads the car position again through getDistanceFromCar, so a sort costs two
     * engine reads per comparison.
     */
    private fun compareByDistance(
        engine: CNaviEngine,
        first: TREListItemContent,
        second: TREListItemContent
    ): Int {
        val distA = getDistanceFromCar(engine, first.coordinate)
        val distB = getDistanceFromCar(engine, second.coordinate)
        return distA.compareTo(distB)
    }

    /**
     * Builds the row for one route turn. distanceText carries the icon resource name,
     * distanceMeters the distance, errorMessage the time, and coordinate the turn point. When
     * isReady is set, the road name also gets the highway position of the turn.
     */
    private fun buildTurnItem(
        planner: CRoutePlanner,
        isReady: Boolean,
        routeIndex: Int
    ): TurnEventContext {
        val resourceHelper = ResourceHelper.getInstance()

        val turnInfo = planner.getNextTurnInfo(routeIndex)

        val streetName = WCharPointer(128)
        val directionName = WCharPointer(128)
        // Preset to false so the flag still reads false if GetTurnName leaves it unwritten.
        val isDestination = BoolPointer(1)
        isDestination.put(false)
        val directionIndex = IntPointer()

        planner.GetTurnName(
            turnInfo.id,
            streetName,
            directionName,
            isDestination,
            directionIndex
        )

        var description = resourceHelper.getLocalizedString(directionName.string)

        // Index 5 puts the sign text in front. Indices 0 to 4 reach the second branch, because 5
        // is matched first, and append it. Any other index leaves the localized direction name
        // alone.
        when (directionIndex.get()) {
            5 -> description = "${resourceHelper.getString(AppConstants.signRouteResourceIds[5])} $description"
            in 0..5 -> description += " ${resourceHelper.getString(AppConstants.signRouteResourceIds[directionIndex.get()])}"
        }

        val trafficStart = IntPointer()
        val trafficEnd = IntPointer()
        planner.GetTurnTrafficLevel(turnInfo.id, trafficStart, trafficEnd)
        val trafficRange = trafficStart.get() to trafficEnd.get()

        val turnSymbolName = planner.GetTurnSymbolFilename(turnInfo.id, true, false).string
        // When the lookup throws, a fixed resource name is used so the row still gets an icon
        // name.
        val turnImageResName = try {
            resourceHelper.getTurnIconName(turnSymbolName)
        } catch (_: Exception) {
            "shop_pop_up_message_cancel"
        }

        // A destination turn prefixes the localized "towards" text and a space.
        val towards = if (isDestination.get()) resourceHelper.getString(R.string.towards) + " " else ""
        var adjustedRoadName = towards + naviSession.adjustRoadName(streetName)

        if (isReady) {
            // Example: street X with the turn at 905 tenths on road R gives "X R-90.5k".
            readTurnAtHighwayLocation(planner, turnInfo.id) { roadName, kmTenths ->
                adjustedRoadName = towards + naviSession.adjustRoadName(streetName) +
                        " " + roadName + "-" + kmTenths.toFloat() / 10 + "k"
            }
        }
        val distanceText = turnInfo.distance.toString()
        val estimatedTime = turnInfo.time.toString()
        val turnGeoPoint = GeoPoint(turnInfo.Longitude, turnInfo.Latitude)
        return TurnEventContext(
            trafficFlowLevels = trafficRange,
            routeIndex = routeIndex,
            distanceText = turnImageResName,
            roadName = adjustedRoadName,
            descriptionText = description,
            distanceMeters = distanceText,
            eventNumber = -1,
            errorMessage = estimatedTime,
            startKm = 0,
            startKmDisplay = false,
            eventGroupKey = null,
            coordinate = turnGeoPoint,
        )
    }

    /**
     * True only when the active network has Wi-Fi, cellular or Ethernet transport. A missing
     * service, no active network or null capabilities gives false.
     */
    internal fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: false
    }

    /**
     * Codes 10 to 14 each get their own label. Every other code gets the fallback label, which is
     * also the first key in both getEventPriority and getEventIconResId.
     */
    private fun lookupEventTypeLabel(code: Int): String {
        return when (code) {
            10 -> "\u58c5\u585e"
            11 -> "\u4ea4\u901a\u4e8b\u6545"
            12 -> "\u9053\u8def\u9650\u884c"
            13 -> "\u9053\u8def\u65bd\u5de5"
            14 -> "\u5371\u96aa"
            else -> "\u4e8b\u6545"
        }
    }

    /**
     * Sample events, all going through addOrUpdateEvent. Their update times are now, one hour
     * back, one hour ahead and two hours back. The fourth event's endKmValue of 980 makes
     * buildEventItem read traffic levels over 925 to 980.
     */
    private fun addFakeEvents() {
        addOrUpdateEvent(
            EventObject(
                "\u958b\u653e\u8def\u80a9", "\u570b1", false, 920,
                "[\u5047\u8cc7\u6599]\u570b1\u5357\u9f0e\u91d1\u81f3\u4e5d\u5982\u958b\u653e\u8def\u80a9",
                updateTime = System.currentTimeMillis()
            )
        ) { }
        val oneHour = 3600000L
        addOrUpdateEvent(
            EventObject(
                "\u5ee3\u544a", "\u570b1", false, 912,
                "[\u5047\u8cc7\u6599]\u5976\u6cb9\u9165\u9905\u642d\u914d\u4f2f\u7235\u7d05\u8336\uff0c\u597d\u5403\uff01",
                updateTime = System.currentTimeMillis() - oneHour
            )
        ) { }
        addOrUpdateEvent(
            EventObject(
                "\u4e8b\u6545", "\u570b1", false, 880,
                "[\u5047\u8cc7\u6599]\u5317\u4e0a\u572888\u516c\u91cc.\u8fd1\u6e56\u53e3 \u81ea\u5c0f\u5ba2\u8eca \u8eca\u865f???-XXXX \u7591\u4f3c\u559d\u9189\u6416\u6416\u6643\u6643",
                updateTime = System.currentTimeMillis() - oneHour
            )
        ) { }
        val nextHour = System.currentTimeMillis() + oneHour
        addOrUpdateEvent(
            EventObject(
                "\u5ee3\u544a", "\u570b1", true, 925,
                "[\u5047\u8cc7\u6599]\u82b1\u751f\u6372\u5fc3\u9165\uff0a*\u51b7\u51cd\u904e\u66f4\u9999\u8106",
                updateTime = nextHour,
                endKmValue = 980
            )
        ) { }
        addOrUpdateEvent(
            EventObject(
                "\u8eca\u798d", "\u570b1", false, 840,
                "[\u5047\u8cc7\u6599]\u5317\u4e0a84\u516c\u91cc\u8655.\u904e\u6e56\u53e3\u670d\u52d9\u5340.\u5167\u50742\u7dda.\u8ca8\u8eca\u7ffb\u8986\u4e8b\u6545.\u706b\u71d2\u8eca.\u8d77\u706b.\u56de\u58358\u516c\u91cc",
                updateTime = System.currentTimeMillis() + oneHour
            )
        ) { }
        addOrUpdateEvent(
            EventObject(
                "\u5ee3\u544a", "\u570b1\u9ad8\u67b6", false, 603,
                "[\u5047\u8cc7\u6599]\u73cd\u5976\u7121\u7cd6\uff0c\u4f7f\u7528\u74b0\u4fdd\u676f\u7701\u4e94\u5143\u5537",
                updateTime = System.currentTimeMillis() - 7200000
            )
        ) { }
    }

    /**
     * Reads the car position and hands the row and column of both points to CalcDistance. The unit
     * is whatever CalcDistance returns.
     */
    private fun getDistanceFromCar(engine: CNaviEngine, targetGeoPoint: GeoPoint): Float {
        val lonBuf = IntPointer()
        val latBuf = IntPointer()
        engine.GetCurrentCarPos(lonBuf, latBuf)
        val carGeoPoint = GeoPoint(lonBuf.get(), latBuf.get())
        return engine.CalcDistance(
            carGeoPoint.row,
            carGeoPoint.column,
            targetGeoPoint.row,
            targetGeoPoint.column
        )
    }

    /**
     * Each line is one comma-separated record. Parsing stops at the first line with fewer than 5
     * columns, because that check uses break. A record is skipped when its section is excluded or
     * when its kilometre, road, direction or time window cannot be read. Records that pass become
     * alertEventList events carrying endKmValue from the engine's section lookup.
     */
    private fun parseTisvData(lines: List<String>) {
        // day masks: Sunday = 64 down to Saturday = 1
        fun parseWeekDays(text: String): Int = when (text) {
            "\u5047\u65e5" -> 65
            "\u5e73\u65e5" -> 62
            "\u6bcf\u65e5" -> 127
            "\u9031\u4e00" -> 32
            "\u9031\u4e09" -> 8
            "\u9031\u4e8c" -> 16
            "\u9031\u4e94" -> 2
            "\u9031\u516d" -> 1
            "\u9031\u56db" -> 4
            "\u9031\u65e5" -> 64
            else -> -1
        }

        for (line in lines) {
            val columns = line.split(",")
            if (columns.size < 5) {
                break
            }
            val roadColumn = columns[0]
            val sectionColumn = columns[1]
            val mileColumn = columns[2]
            val timeColumn = columns[3]
            // Sections containing the bracketed marker or any of the listed section names produce
            // no event.
            if (sectionColumn.contains("(\u9650\u5927\u5ba2\u8eca)") ||
                Regex("(\u5927\u96c5\u4ea4\u6d41\u9053\u5165\u53e3|\u57fa\u91d1\u51fa\u53e3|\u5feb\u5b98\u51fa\u53e3\u531d\u9053|\u5357\u6e2f\u806f\u7d61\u9053)")
                    .containsMatchIn(sectionColumn)
            ) {
                continue
            }
            var event = EventObject(type = "\u8def\u80a9\u958b\u653e", source = "tisv")

            // Takes the number right after an opening parenthesis, with up to two given characters
            // between them. An optional K and +metres may follow.
            Regex("(?<=\\(\u4e3b?\u7dda?)(\\d+)[Kk]?\\+?(\\d+)?").find(mileColumn)?.let {
                val (kmText, meterText) = it.destructured
                // "12K+300" gives 12 * 10 + 300 / 100 = 123 tenths. Metres round down, so +350
                // also gives 123, and with no metres part the result is 120.
                val kmTenths = kmText.toInt() * 10 + (if (meterText.isEmpty()) 0 else meterText.toInt() / 100)
                event = event.copy(startKm = kmTenths)
            } ?: continue

            Regex("(?<=\u570b\u9053)\\d+\u865f\u9ad8?").find(roadColumn)?.let {
                // The number part is rebuilt into the same form that extractRoadName's pattern
                // produces, so names from both sources compare equal.
                val number = it.value.replace("\u865f", "").replace("\u9ad8", "\u9ad8\u67b6")
                event = event.copy(roadName = "\u570b$number")
            } ?: continue

            var direction: String? = null
            // The direction character must sit just after "(" and before one of three characters.
            // It sets the orientation and is kept for the section lookup below.
            Regex("(?<=\\()[\u6771\u897f\u5357\u5317](?=[\u4e0a\u4e0b\u5411])").find(sectionColumn)?.let {
                event = event.copy(isOrientationValue = it.value.isEastOrSouth())
                direction = it.value
            } ?: continue

            // Newlines and spaces are stripped first, so the fixed phrases and the period pattern
            // match across line breaks.
            val timeText = Regex("[\\n ]").replace(timeColumn, "")
            val timeRanges = ArrayList<OpenTimeSpan>()
            // Using the day masks below, 67 is 64 + 2 + 1 and 60 is 32 + 16 + 8 + 4. Times are
            // HHmm integers, so 1700 to 1900.
            if (timeText.contains("\u9031\u4e94\u53ca\u5047\u65e517:00~19:00")) {
                timeRanges.add(OpenTimeSpan(67, 1700, 1900))
            }
            if (timeText.contains("\u9031\u4e00\u81f3\u9031\u56db")) {
                timeRanges.add(OpenTimeSpan(67, 1400, 2000))
                timeRanges.add(OpenTimeSpan(60, 1600, 1900))
            }
            // Reads a day token, then one time range and an optional second range after a
            // separator. The lookbehind skips day tokens that follow either of two joining
            // characters, so tokens inside joined day lists are not read alone.
            val periodRegex =
                Regex("(?<![\u53ca\u81f3])([\u5e73\u6bcf\u5047\u5468\u9031][\u65e5\u4e00\u4e8c\u4e09\u56db\u4e94\u516d])(.?.:..~.?.:..)(\u3001.?.:..~.?.:..)?")
            for (match in periodRegex.findAll(timeText)) {
                val days = match.groups[1]?.let { parseWeekDays(it.value) }
                if (days != null) {
                    match.groups[2]?.let { group ->
                        val times = group.value.split("~")
                        // "08:00~10:00" gives 800 and 1000. The separator character that opens the
                        // second group is removed before the parse.
                        val (start, end) = times[0].replace(":", "").replace("\u3001", "").toInt() to
                                times[1].replace(":", "").replace("\u3001", "").toInt()
                        timeRanges.add(OpenTimeSpan(days, start, end))
                    }
                    match.groups[3]?.let { group ->
                        val times = group.value.split("~")
                        val (start, end) = times[0].replace(":", "").replace("\u3001", "").toInt() to
                                times[1].replace(":", "").replace("\u3001", "").toInt()
                        timeRanges.add(OpenTimeSpan(days, start, end))
                    }
                }
            }
            // A record with no readable window is logged and skipped.
            if (timeRanges.isEmpty()) {
                Timber.tag(TAG).d("EventManager:parsingTISVData: \u5206\u6790\u4e0d\u51fa\u6642\u9593\u6bb5")
                continue
            }
            event = event.copy(timeRanges = timeRanges)
            // The road name joined with the direction character is the section key. Only the end
            // kilometre is used, truncated to Int; if the lookup fails, endKmValue keeps its
            // default.
            readTaiwanSection(naviSession.naviEngine, WCharPointer(event.roadName + direction), event.startKm) { _, toKm ->
                event = event.copy(endKmValue = toKm.toInt())
            }
            addOrUpdateEvent(event) { }
        }
    }

    /**
     * Writes the tisv-sourced alert events as JSON to tisvEventList.txt under filesDir, replacing
     * any earlier content.
     */
    private fun saveTisvEvents(context: Context) {
        val path = context.filesDir.absolutePath + "/tisvEventList.txt"
        val tisvEvents = alertEventList.filter { it.source == "tisv" }
        val json = Gson().toJson(tisvEvents)
        Timber.tag("tisv").d("EventManager:setupDownload: $json")
        File(path).writeText(json)
    }

    /**
     * One type scores 10, one scores 7, six score 5 and every other string 0. For labels from
     * lookupEventTypeLabel, codes 11 and 13 and every code outside 10 to 14 score 5, while codes
     * 10, 12 and 14 score 0.
     */
    internal fun getEventPriority(type: String): Int = when (type) {
        "\u4e8b\u6545" -> 5
        "\u707d\u8b8a" -> 10
        "\u963b\u585e" -> 5
        "\u4ea4\u901a\u4e8b\u6545" -> 5
        "\u4ea4\u901a\u7ba1\u5236" -> 7
        "\u4ea4\u901a\u969c\u7919" -> 5
        "\u865f\u8a8c\u6545\u969c" -> 5
        "\u9053\u8def\u65bd\u5de5" -> 5
        else -> 0
    }

    /**
     * Finds the first road token: one of three prefix characters, digits and an optional suffix.
     * The first prefix character is rewritten to the second, so both spellings give the same name.
     * Returns null when nothing matches.
     */
    fun String.extractRoadName(): String? {
        val regex = Regex("[\u5feb\u53f0\u570b]\\d+(\u7532|\u9ad8\u67b6)?")
        return regex.find(this)?.value?.replace("\u5feb", "\u53f0")
    }

    /**
     * Reads the flow level at the start and at the end. An end of -1 means the start point, so
     * both halves of the pair come from the same position; start 925 with end 980 reads two
     * positions.
     */
    fun CNaviEngine.getTrafficFlowLevels(
        roadName: String?,
        startKmTenths: Int,
        endKmTenths: Int = -1
    ): Pair<Int, Int> {
        val roadNameWChar = WCharPointer(roadName)
        val startLevel = GetTaiwanHighwayTrafficFlowLevelAtPosition(roadNameWChar, startKmTenths)
        val effectiveEnd = if (endKmTenths != -1) endKmTenths else startKmTenths
        val endLevel = GetTaiwanHighwayTrafficFlowLevelAtPosition(roadNameWChar, effectiveEnd)

        return startLevel to endLevel
    }

    fun setLastEventListSummary(value: String) {
        lastEventListSummary = value
    }

    /**
     * Listener callback registered in init. refreshTrafficEvents applies its own 5-second throttle
     * on top of the purchase check.
     */
    override fun onFinished2() {
        if (isTrafficEnabled()) {
            refreshTrafficEvents()
        }
    }

    fun setLastHighwayEventText(value: String) {
        lastHighwayEventText = value
    }

    fun setSetupDone(value: Boolean) {
        setupDone = value
    }

    fun setNaviSession(value: PolnavAndroidApplication) {
        naviSession = value
    }

    fun setLoaded(value: Boolean) {
        loaded = value
    }

    /**
     * Told by the loading screen once start-up is done: marks the events as loaded and starts
     * the traffic downloads.
     */
    object MainScreenLauncher {
        @JvmStatic
        fun notifyLoaded(activity: android.app.Activity) {
            setLoaded(true)
            setupDownload(activity.applicationContext)
        }
    }

    /**
     * Does nothing unless traffic is purchased. Each URL is passed through
     * ServerApiManager.resolveHost. Cancelling the old timer and CMS task first keeps repeated
     * calls from stacking duplicate downloads.
     */
    fun setupDownload(context: Context) {
        if (!TrafficManager.getInstance().isTrafficPurchased()) {
            return
        }
        debugFilePath = context.filesDir.absolutePath + "/debugFile.txt"
        val cctvUrl = URL(ServerApiManager.resolveHost("https://tisvcloud.freeway.gov.tw/history/motc20/CCTV.xml"))
        val sectionUrl = URL(ServerApiManager.resolveHost("https://tisvcloud.freeway.gov.tw/history/motc20/Section.xml"))
        val liveTrafficUrl = URL(ServerApiManager.resolveHost("https://tisvcloud.freeway.gov.tw/history/motc20/LiveTraffic.xml"))
        val cmsUrl = URL(ServerApiManager.resolveHost("https://tisvcloud.freeway.gov.tw/history/motc20/CMSLive.xml"))
        downloadTimer?.cancel()
        val timer = Timer()
        downloadTimer = timer
        // First run after 30 s, then every five minutes. Each run stops the timer for good if
        // traffic is no longer enabled and skips that round when offline. Otherwise it fetches the
        // three files one after another into filesDir under their URL file names.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (!isTrafficEnabled()) {
                    downloadTimer?.cancel()
                    downloadTimer = null
                    return
                }
                if (!isNetworkAvailable(context)) return
                val folder = context.filesDir.absolutePath + "/"
                downloadFile(cctvUrl, folder, File(cctvUrl.path).name) {
                    // it.string is the saved file path that downloadFile hands back. The callback
                    // only runs after a successful save, so a failed download leaves the old flag
                    // value.
                    flags[0] = isXmlWellFormedFromFile(it.string)
                }
                downloadFile(sectionUrl, folder, File(sectionUrl.path).name) {
                    flags[1] = isXmlWellFormedFromFile(it.string)
                }
                downloadFile(liveTrafficUrl, folder, File(liveTrafficUrl.path).name) {
                    flags[2] = isXmlWellFormedFromFile(it.string)
                }
            }
        }, 30000L, REFRESH_INTERVAL_MS)
        cmsTask?.cancel()
        // Fixed-rate task: first run after 200 ms, then every 60 s. Each successful CMS download
        // removes all CMS-sourced events from both lists.
        cmsTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (!isNetworkAvailable(context)) return
                val folder = context.filesDir.absolutePath + "/"
                downloadFile(cmsUrl, folder, File(cmsUrl.path).name) {
                    removeCmsEvents()
                }
            }
        }.also { cmsTask = it }, 200L, 60000L)
    }

    /**
     * For each turn in order, event rows come first, then the turn row. Event rows appear only
     * when traffic is enabled and includeEvents is true. They are sorted by startKm, ascending
     * when the first row's roadName isEastOrSouth and descending otherwise. Without traffic the
     * list holds only turn rows.
     */
    fun buildTurnList(includeEvents: Boolean): ArrayList<TurnEventContext> {
        val turnList = ArrayList<TurnEventContext>()
        val session: PolnavApplication = naviSession
        val turnCount = session.getRoutePlanner().GetTurnInfoCount()
        for (turnIndex in 0 until turnCount) {
            if (isTrafficEnabled()) {
                val turnEvents = ArrayList<TurnEventContext>()
                if (includeEvents) {
                    turnEvents.addAll(session.getNaviEngine().getHighwayInfos(turnIndex))
                    turnEvents.addAll(collectTurnEvents(turnIndex))
                }
                if (turnEvents.isNotEmpty()) {
                    turnList.addAll(
                        if (turnEvents.first().roadName.isEastOrSouth()) turnEvents.sortedBy { it.startKm }
                        else turnEvents.sortedByDescending { it.startKm }
                    )
                }
            }
            turnList.add(buildTurnItem(session.getRoutePlanner(), includeEvents, turnIndex))
        }
        return turnList
    }

    /**
     * Prefers the route list from collectRouteHighways when a route exists and that list is not
     * empty, and otherwise uses the upcoming entries. action is not called when the read fails or
     * both lists are empty.
     */
    fun CNaviEngine.readNextHighwayEvents(action: (Int, ArrayList<HighwayInfo>) -> Unit) {
        val info = sdkHighwayInfo_S()
        if (GetNextNHighwayInfo(info)) {
            val currentValue = info.currentPos().value()
            val nextList = ArrayList<HighwayInfo>()
            for (i in 0 until info.numEvent()) {
                val next = info.nextEvent(i)
                nextList.add(
                    HighwayInfo(next.value(), next.names[0], next.names[1], next.realLocKm(), next.names[2], next.aheadType())
                )
            }
            if (GetRoutePlanner().HasRoute()) {
                val routeList = collectRouteHighways(this)
                if (routeList.isNotEmpty()) {
                    action(currentValue, routeList)
                    return
                }
            }
            if (nextList.isNotEmpty()) {
                action(currentValue, nextList)
            }
        }
    }

    fun getNaviSession() = naviSession

    /**
     * One row per engine event, with its type code, location, cleaned description and formatted
     * time. Rows are sorted nearest to the car first. A time that parsed to 0 is formatted as the
     * epoch instant.
     */
    fun getEventRows(): ArrayList<TREListItemContent> {
        val engine = naviSession.getNaviEngine()
        val eventCount = getTrafficEventCount(engine)

        val eventRows = ArrayList<TREListItemContent>()

        for (i in 0 until eventCount) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN)
            val eventType = engine.TrafficEvent_GetTypeAt(i)
            val geoPoint = getEventLocation(engine, i)
            val description = getEventDescription(engine, i)
            val dateString = dateFormat.format(Date(getEventTimeMillis(engine, i)))

            eventRows.add(TREListItemContent(eventType, geoPoint, description, dateString))
        }

        eventRows.sortWith { first, second -> compareByDistance(engine, first, second) }

        return eventRows
    }

    /**
     * Turn rows only, each with its highway position added. The local list shadows the
     * alertEventList property, which stays untouched.
     */
    fun buildAllTurnItems(): ArrayList<TurnEventContext> {
        val turnCount = naviSession.getRoutePlanner().GetTurnInfoCount()
        val alertEventList = ArrayList<TurnEventContext>()
        for (turnIndex in 0 until turnCount) {
            alertEventList.add(
                buildTurnItem(naviSession.getRoutePlanner(), true, turnIndex)
            )
        }
        return alertEventList
    }

    /**
     * True when the engine finds a CCTV within SEARCH_RADIUS of the position. The output buffers
     * are thrown away.
     */
    fun CNaviEngine.hasNearbyCctv(name: String, startKmTenths: Int): Boolean {
        val nearbyStartKmTenth = WCharPointer(256)
        val nearbyEndKmTenth = WCharPointer(16)
        return GetNearestHighwayCCTVAtPosition(WCharPointer(name), startKmTenths, SEARCH_RADIUS, nearbyStartKmTenth, nearbyEndKmTenth)
    }

    /**
     * Matches events whose roadName is contained in name and whose orientation equals name's. mile
     * needs at least two values, and either order works: 900, 950 and 950, 900 both cover 925.
     */
    fun hasEventOnSection(name: String, vararg mile: Int): Boolean {
        return synchronized(eventObjectList) {
            eventObjectList.any {
                (name.contains(it.roadName.toString()) && name.isEastOrSouth() == it.isOrientationValue) &&
                        (it.startKm in mile[0]..mile[1] || it.startKm in mile[0] downTo mile[1])
            }
        }
    }

    /**
     * Reads the number that follows a digit and either the given phrase or "-", and that comes
     * before a unit. It returns tenths, so "3-12.5K" gives 125, and -1 when nothing matches.
     */
    fun String.parseDistanceToEvent(): Int {
        val regex = Regex("(?<=\\d(\u516c\u91cc\u5230|-))[.\\d]+(?=(\u516c\u91cc|K|k))")
        return regex.find(this)?.value?.run { (this.toDouble() * 10).toInt() } ?: -1
    }

    /**
     * Takes the first number directly followed by the unit character, K, k or "-". "12.5K" gives
     * 125 tenths; no match gives -1.
     */
    fun String.parseDistanceFromText(): Int {
        val regex = Regex("[.\\d]+(?=[\u516cKk-])")
        return regex.find(this)?.value?.run { (this.toDouble() * 10).toInt() } ?: -1
    }

    /**
     * Only adds, never replaces. An event whose road, orientation, startKm and description match
     * an existing one is ignored and action is not called. New events are appended, the list is
     * sorted again by startKm, and action runs while the lock is held.
     */
    fun addOrUpdateEvent(
        event: EventObject,
        action: (EventObject) -> Unit
    ) {
        val targetList = if (event.type == "\u8def\u80a9\u958b\u653e") alertEventList else eventObjectList

        synchronized(targetList) {
            val exists = targetList.any {
                it.roadName + it.isOrientationValue + it.startKm + it.descriptionText ==
                        event.roadName + event.isOrientationValue + event.startKm + event.descriptionText
            }

            if (!exists) {
                targetList.add(event)

                if (targetList.size > 1) {
                    targetList.sortBy { it.startKm }
                }

                action(event)
            }
        }
    }

    /**
     * Both the connection and the session must be up.
     */
    fun isAndroidAutoReady(): Boolean =
        AndroidAutoManager.getInstance().let { it.isConnected2() && it.isSessionStarted() }

    /**
     * Returns false without traffic. Otherwise it joins names[0] of the upcoming entries with
     * spaces, passes the text to action and returns true. With no entries the text stays empty, so
     * the stored text is reset to empty.
     */
    fun checkNextHighwayEvents(action: (String) -> Unit = {}): Boolean {
        if (!isTrafficEnabled()) {
            return false
        }
        var eventText = ""
        var hasEvents = false
        readNextHighwayInfo(naviSession.naviEngine) { info ->
            val builder = StringBuilder()
            for (i in 0 until info.numEvent()) {
                builder.append(info.nextEvent(i).names[0]).append(' ')
            }
            eventText = builder.toString().trim()
            hasEvents = true
            action(eventText)
        }
        if (lastHighwayEventText != eventText) {
            lastHighwayEventText = eventText
        }
        return hasEvents
    }

    fun isSetupDone(): Boolean {
        return setupDone
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * Null, blank or missing paths give false. Otherwise the file is parsed without validation and
     * without entity expansion, and any SAX, configuration or I/O failure gives false.
     */
    fun isXmlWellFormedFromFile(path: String?): Boolean {
        Timber.tag(TAG).d("EventManager:setupDownload: isXmlWellFormedFromFile $path")
        if (path == null || path.isBlank()) {
            return false
        }
        val file = File(path)
        if (!file.exists()) {
            return false
        }
        return try {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isValidating = false
            factory.isNamespaceAware = true
            factory.isExpandEntityReferences = false
            factory.newDocumentBuilder().parse(file)
            true
        } catch (e: SAXException) {
            false
        } catch (e: ParserConfigurationException) {
            false
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Does nothing until setupDownload sets debugFilePath. writeText replaces the content, so the
     * file only ever holds the latest line.
     */
    fun writeDebugLog(input: String) {
        val path = debugFilePath ?: return
        val file = File(path)
        val timestamp = SimpleDateFormat(
            "MM-dd HH:mm:ss",
            Locale.TAIWAN
        ).format(Date(System.currentTimeMillis()))
        val line = "$timestamp: $input\n"
        file.writeText(line)
    }

    /**
     * Uses the same filter as hasEventOnSection, under the list lock. The copy is sorted by
     * startKm descending when name isEastOrSouth and ascending otherwise.
     */
    fun getEventsByNameAndMile(name: String, vararg mile: Int): List<EventObject> {
        val sortedFiltered = synchronized(eventObjectList) {
            val filteredEvents = eventObjectList.filter { event ->
                name.contains(event.roadName.toString())
                        && name.isEastOrSouth() == event.isOrientationValue
                        && (event.startKm in mile[0]..mile[1] || event.startKm in mile[0] downTo mile[1])
            }
            if (name.isEastOrSouth()) {
                filteredEvents.sortedByDescending { it.startKm }
            } else {
                filteredEvents.sortedBy { it.startKm }
            }
        }
        return sortedFiltered
    }

    /**
     * True when either of the two direction characters appears anywhere in the string. Callers use
     * it to choose the order of startKm values.
     */
    fun String.isEastOrSouth(): Boolean = Regex("[\u6771\u5357]").containsMatchIn(this)

    fun getEventIconRes(input: String): Int {
        return input.getEventIconResId()
    }

    /**
     * Several type strings share one icon, two for the first entry and three for construction. Any
     * string not listed gets the generic highway icon.
     */
    fun String.getEventIconResId(): Int = when (this) {
        "\u4e8b\u6545", "\u4ea4\u901a\u4e8b\u6545" -> R.drawable.turnlist_event_accident
        "\u58c5\u585e" -> R.drawable.turnlist_event_traffic_jam
        "\u6563\u843d\u7269" -> R.drawable.turnlist_event_barrier
        "\u6545\u969c\u8eca" -> R.drawable.turnlist_event_breakdown
        "\u6fc3\u9727" -> R.drawable.turnlist_event_fog_sign
        "\u65bd\u5de5", "\u6e05\u6383", "\u9053\u8def\u65bd\u5de5" -> R.drawable.turnlist_event_construction
        "\u8def\u80a9\u958b\u653e" -> R.drawable.turnlist_event_shoulder_open
        "\u79fb\u52d5\u4f5c\u696d" -> R.drawable.turnlist_event_working
        else -> R.drawable.highway_event_icon
    }

    /**
     * -1 means no data and gives mid grey (128, 128, 128). Any other value is passed to the engine
     * as a float to get its colour.
     */
    fun getTrafficBarColor(fraction: Int): Int {
        if (fraction == -1) {
            return Color.rgb(128, 128, 128)
        }
        val redPointer = IntPointer()
        val greenPointer = IntPointer()
        val bluePointer = IntPointer()
        naviSession.getNaviEngine().TrfBarGraph_GetColor(
            fraction.toFloat(),
            redPointer,
            greenPointer,
            bluePointer
        )
        return Color.rgb(redPointer.get(), greenPointer.get(), bluePointer.get())
    }

    fun getEventTypeLabel(code: Int): String {
        return lookupEventTypeLabel(code)
    }

    /**
     * Runs block only when more than 1000 ms have passed since the last run finished. Calls that
     * are skipped are dropped, not queued. With runs at 0 and 1200, a call at 500 is dropped.
     */
    fun runThrottled(block: () -> Unit) {
        val elapsed = System.currentTimeMillis() - lastActionTime
        if (elapsed > 1000) {
            block()
            lastActionTime = System.currentTimeMillis()
        }
    }

    /**
     * Keeps only events that meet four checks; the others leave eventList. Invalid input JSON
     * throws out of the constructor, and a missing eventList leaves an empty one in the output.
     */
    fun filterEventJson(input: String): String {
        val root = JSONObject(input)
        val eventorArray = JSONArray()

        try {
            val eventArray = root.getJSONArray("eventList")
            for (j in 0 until eventArray.length()) {
                // Any missing field, such as currLinks when a direction matches, throws
                // JSONException here and drops just that event.
                try {
                val event = eventArray.getJSONObject(j)
                val desc = event.getString(DESC_KEY)
                val timestamp = event.getString(EVENT_TIME_KEY)
                val type = event.getInt(EVENT_TYPE_KEY)
                val isLong = desc.length > 150
                // Descriptions that match the keyword pattern are excluded; the flag is true when
                // there is no match.
                val hasKeywordEvent = Regex("\u5df2[\u4fee\u81e8\u6514][\u5fa9\u622a\u88dc]|\u64a4\u9664|\u6392\u9664|\u7d50\u675f|\u672a[\u767c\u898b]\u73fe?|\u8655\u7406\u5b8c\u7562").containsMatchIn(desc).not()
                // Types 100 to 102 expire after 2 hours, and every other type after 7 * 24 = 168
                // hours.
                val remainHours = if (type in listOf(100, 101, 102)) 2 else 7 * 24
                val eventDate = SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).parse(timestamp)
                val hasTimeEvent = if (eventDate != null) {
                    // Integer division truncates: 2 h 59 min gives 2, which fails the 2-hour
                    // limit, while 1 h 59 min gives 1 and passes.
                    val ageHours = (System.currentTimeMillis() - eventDate.time) / (3600 * 1000)
                    ageHours < remainHours
                } else false

                val source = event.getString("source")
                // Kept only when the source is not IOTTMC, the event is young enough, no keyword
                // matched and the description has at most 150 characters.
                if (source != "IOTTMC" && hasTimeEvent && hasKeywordEvent && !isLong) {
                    // The first direction character before one of the four follow-up characters
                    // becomes a one-letter code stored as currLinks.dir.
                    val directionMatch = Regex("[\u6771\u5357\u897f\u5317](?=[\u4e0a\u4e0b\u5411\u884c])").find(desc)
                    directionMatch?.let {
                        val currLinks = event.getJSONObject("currLinks")
                        val dir = when (it.value) {
                            "\u6771" -> "E"
                            "\u5357" -> "S"
                            "\u897f" -> "W"
                            "\u5317" -> "N"
                            else -> null
                        }
                        currLinks.put("dir", dir)
                    }
                    eventorArray.put(event)
                }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return root.put("eventList", eventorArray).toString()
    }

    /**
     * Copies the URL stream into the target path in 1024-byte chunks. The callback gets that path
     * only after a full copy and rename. Every exception is logged and swallowed, so a failure
     * shows only as a missing callback.
     */
    fun downloadFile(
        url: URL,
        filePath: String,
        fileName: String,
        callback: (WCharPointer) -> Unit
    ) {
        try {
            Timber.tag(TAG).d("EventManager:downloadFile: $filePath$fileName")

            url.openStream().use { stream ->
                BufferedInputStream(stream).use { input ->
                    val outputFile = "$filePath$fileName"
                    // createNewFile makes sure a target exists for the rename.
                    val file = File(outputFile).apply { createNewFile() }
                    // The data goes to a temporary file first, which replaces the previous copy
                    // of the file only once the whole stream is copied.
                    val tempFile = File("$outputFile.tmp")
                    FileOutputStream(tempFile, false).use { output ->
                        val buffer = ByteArray(1024)
                        var read: Int
                        while (input.read(buffer, 0, 1024).also { read = it } != -1) {
                            output.write(buffer, 0, read)
                        }
                    }
                    // A failed rename is raised as an IOException so that the catch below logs it
                    // and the callback does not run.
                    if (!tempFile.renameTo(file)) {
                        throw IOException("Could not move $tempFile to $file")
                    }
                    callback(WCharPointer(outputFile))
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).d("EventManager:downloadFile: $e")
        }
    }

    /**
     * Returns the ID text of the nearest CCTV within SEARCH_RADIUS, or null when the engine finds
     * none.
     */
    fun CNaviEngine.getNearbyCctvId(name: String, startKmTenths: Int): String? {
        val nearbyCctvId = WCharPointer(256)
        val nearbyKm = WCharPointer(16)
        return if (GetNearestHighwayCCTVAtPosition(WCharPointer(name), startKmTenths, SEARCH_RADIUS, nearbyCctvId, nearbyKm))
            nearbyCctvId.string else null
    }

    /**
     * Posts the action to the main looper, so it runs later even when called from the main thread.
     */
    fun runOnMainThread(action: Runnable) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun getSeenTags() = seenTags

    /**
     * Time of day only, in the form HHmmssSSS: 14:05:09.042 gives "140509042".
     */
    fun getTimeStamp(): String {
        val currentTimeMillis = System.currentTimeMillis()
        val date = Date(currentTimeMillis)
        return SimpleDateFormat("HHmmssSSS", Locale.getDefault()).format(date)
    }

    fun getLastEventListSummary() = lastEventListSummary

    /**
     * The purchase check that gates the refresh, the downloads, the event rows and
     * checkNextHighwayEvents.
     */
    fun isTrafficEnabled(): Boolean {
        return TrafficManager.getInstance().isTrafficPurchased()
    }

    fun getLastHighwayEventText() = lastHighwayEventText

    /**
     * True the first time a tag is seen and false after that, until seenTags is cleared.
     */
    fun getEventSeverity(tag: String): Boolean {
        val inList = seenTags.contains(tag)
        if (!inList) seenTags.add(tag)
        return !inList
    }

    /**
     * Works like buildTurnList, but always includes event rows, takes them from
     * collectNextHighwayEvents and skips the purchase check. The row count is recorded in
     * lastEventListSummary.
     */
    fun getDirectionHighwayEventList(): ArrayList<TurnEventContext> {
        val eventList = ArrayList<TurnEventContext>()
        val session: PolnavApplication = naviSession
        val turnCount = session.getRoutePlanner().GetTurnInfoCount()
        for (turnIndex in 0 until turnCount) {
            val turnEvents = ArrayList<TurnEventContext>()
            turnEvents.addAll(collectNextHighwayEvents(session.getNaviEngine(), turnIndex))
            turnEvents.addAll(collectTurnEvents(turnIndex))
            if (turnEvents.isNotEmpty()) {
                eventList.addAll(
                    if (turnEvents.first().roadName.isEastOrSouth()) turnEvents.sortedBy { it.startKm }
                    else turnEvents.sortedByDescending { it.startKm }
                )
            }
            eventList.add(buildTurnItem(session.getRoutePlanner(), true, turnIndex))
        }
        val summary = "getDirectionHighwayEventList:" + eventList.size
        if (lastEventListSummary != summary) {
            lastEventListSummary = summary
        }
        return eventList
    }

    /**
     * Each list is filtered and cleared under its own lock, and every event whose source contains
     * "CMS" is removed.
     */
    fun removeCmsEvents() {
        synchronized(eventObjectList) {
            eventObjectList.removeAll(eventObjectList.filter { Regex("CMS").containsMatchIn(it.source) })
        }
        synchronized(alertEventList) {
            alertEventList.removeAll(alertEventList.filter { Regex("CMS").containsMatchIn(it.source) })
        }
    }
}
