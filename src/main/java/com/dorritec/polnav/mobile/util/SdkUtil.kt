/*
 * Extension functions that wrap native engine, route planner, database finder and config manager
 * calls, turning their out-parameter results into Kotlin objects. Each native call writes into
 * JavaCPP int pointers or wide-char buffers allocated just before it, which are read back right
 * after the call returns. Route and turn helpers build TurnInfo, TurnEventContext and RoadAlert
 * values. Truck restrictions are reported through a returned flag, a callback or a list. The
 * remaining functions localize unit, reason and road-name strings through ResourceHelper and
 * Android string resources.
 */
@file:JvmName("SdkUtil")

package com.dorritec.polnav.mobile.util

import android.content.Context
import com.googlecode.javacpp.IntPointer
import com.googlecode.javacpp.WCharPointer
import com.dorritec.polnav.mobile.jni.Polnav6.CConfigManager
import com.dorritec.polnav.mobile.jni.Polnav6.CDbFinder
import com.dorritec.polnav.mobile.jni.Polnav6.CNaviEngine
import com.dorritec.polnav.mobile.jni.Polnav6.CRoutePlanner
import com.dorritec.polnav.mobile.jni.Polnav6.fiImagePointer
import com.dorritec.polnav.mobile.jni.Polnav6.sdkHighwayNextNInfo_S
import com.dorritec.polnav.mobile.jni.Polnav6.sdkStreetId
import com.dorritec.polnav.mobile.jni.Polnav6.sdkTurnInfoId
import com.dorritec.polnav.mobile.manager.TurnEventContext
import app.guidance.AlertDetail
import app.guidance.Coordinate
import app.guidance.Distance2
import app.guidance.RoadAlert
import app.guidance.Speed
import app.guidance.TurnInfo
import timber.log.Timber

private const val TAG = "SdkUtil"

fun CNaviEngine.getHighwayInfos(turnIndex: Int): ArrayList<TurnEventContext> {
    // One native array of 256 structs receives the results, and the same 256 is passed to the call
    // as its capacity.
    val outHighwayInfos = sdkHighwayNextNInfo_S(256)
    // The query spans from the previous turn (turnIndex - 1) to turnIndex, and the returned count
    // is how many entries were written.
    val count = GetHighwayInfoByTurn(turnIndex - 1, turnIndex, outHighwayInfos, 256)
    return ArrayList<TurnEventContext>().also { list ->
        for (i in 0 until count) {
            // position(i) moves the one shared pointer to entry i, so each field is read before
            // the next iteration moves it again.
            val way = outHighwayInfos.position(i)
            // With names "A", "B", "C" the road name is "B-C A"; names[1] also becomes the
            // distanceText, and the !! below throws if it is null.
            val desc = "${way.names[1]}-${way.names[2]} ${way.names[0]}"
            val icon = way.names[1]
            val realDistQQ=way.value()
            // The group key joins names[1] with the kilometre location, so "B" at location 12
            // gives "B,12".
            val id="${way.names[1]},${way.realLocKm()}"
            val realLocKm=way.realLocKm()
            val turnEventContext = TurnEventContext(
                routeIndex = turnIndex,
                eventNumber = realDistQQ,
                distanceText = icon!!,
                roadName = desc,
                eventGroupKey = id,
                startKmDisplay = true,
                startKm = realLocKm
            )
            list.add(turnEventContext)
        }
    }
}

fun CRoutePlanner.getNextTurnInfo(turnIndex: Int): TurnInfo {
    // A null id from GetNextTurn still reaches the three native queries below; only the !! in the
    // TurnInfo construction throws.
    val outTurnInfoId: sdkTurnInfoId? = GetNextTurn(turnIndex)
    val distanceStr = WCharPointer(24)
    val distanceUnit = WCharPointer(24)
    GetDistToTurn(outTurnInfoId, distanceStr, distanceUnit)
    val timeStr = WCharPointer(24)
    val timeUnit = WCharPointer(24)
    GetTimeToTurn(outTurnInfoId, timeStr, timeUnit)
    val latitude = IntPointer()
    val longitude = IntPointer()
    // The native call takes longitude before latitude, and TurnInfo receives them in that same
    // order.
    GetTurnCenter(outTurnInfoId, longitude, latitude)
    return TurnInfo(
        outTurnInfoId!!, Distance2(distanceStr, distanceUnit),
        Speed(timeStr, timeUnit), longitude.get(), latitude.get()
    )
}

fun CDbFinder.checkTruckForbidden(
    title: String?,
    subtitle: String?,
    streetId: sdkStreetId,
    payload: (String?, String?, AlertDetail) -> Unit
): Boolean {
    val outCode = IntPointer()
    val outText = WCharPointer(128)
    val outOperator = WCharPointer(128)
    val outUnit = WCharPointer(128)
    val outDetail = WCharPointer(128)
    // The code and the four 128-char text buffers are read only when this call returns true.
    val isForbidden = IsTruckForbidden(
        streetId, outCode, outText,
        outOperator, outUnit, outDetail
    )
    if (isForbidden) {
        val code = outCode.get()
        val text = outText.string
        val operator: String = outOperator.string
        val unit: String = outUnit.string
        val detail = outDetail.string
        // The callback runs only for forbidden streets, and the same flag is returned so callers
        // can branch without it.
        payload.invoke(
            title,
            subtitle,
            AlertDetail(
                streetId, Pair(code, text), operator,
                unit, detail
            )
        )
    }
    return isForbidden
}

fun CRoutePlanner.getStreetIdOfNextTurn(): sdkStreetId? {
    var streetId: sdkStreetId? = null
    // Returns null when the route has no turns or the first turn id is null; unlike
    // getNextTurnInfo, this always asks for turn index 0.
    if (GetTurnInfoCount() > 0) {
        val outTurnInfoId: sdkTurnInfoId? = GetNextTurn(0)
        if (outTurnInfoId != null) {
            streetId = GetStreetIdByTurn(outTurnInfoId)
        }
    }
    return streetId
}

fun CRoutePlanner.getTruckForbiddenStreetsAlongRoute(): ArrayList<RoadAlert> {
    val truckForbiddenStreetsList = ArrayList<RoadAlert>()
    val count: Int = GetTruckForbiddenStreetListSizeAlongRoute()
    for (i in 0 until count) {
        // Out-pointers are allocated anew for every index and read right after the call, before
        // the loop moves on.
        val outReasonCode = IntPointer()
        val outReason = WCharPointer(128)
        val outOperator = WCharPointer(128)
        val outUnit = WCharPointer(128)
        val outRestrictCode = WCharPointer(128)
        val outStreetName = WCharPointer(128)
        val outPriority = IntPointer()
        val outLatitude = IntPointer()
        val outLongitude = IntPointer()

        // In the native argument order, priority and coordinates come before the street name, and
        // the street id is the return value; the !! below throws if that id is null.
        val streetId: sdkStreetId? =
            GetTruckForbiddenStreetAlongRouteAt(
                i, outReasonCode,
                outReason, outOperator, outUnit, outRestrictCode, outPriority,
                outLatitude, outLongitude, outStreetName
            )
        val reasonImage: fiImagePointer = GetTruckForbiddenReasonImage(outReasonCode.get())
        truckForbiddenStreetsList.add(
            RoadAlert(
                reasonImage,
                outPriority.get(),
                Coordinate(outLatitude.get(), outLongitude.get()),
                outStreetName.string,
                streetId!!,
                Pair(
                    outReasonCode.get(),
                    outReason.string
                ),
                outOperator.string,
                outUnit.string,
                outRestrictCode.string
            )
        )
    }
    return truckForbiddenStreetsList
}

fun CDbFinder.getPoiCountByMultiId(
    isIconCode: Boolean,
    maxResultCount: Int,
    maxTrackCount: Int,
    chainIds: IntPointer
): Int {
    var count: Int

    if (isIconCode) {
        Timber.tag(TAG).d("getPoiCountByMultiId: by Icon Code")
        // Both branches pass the same arguments. The id count comes from chainIds.capacity(), the
        // pointer's allocated size, not from how many ids were set.
        count = GetNearByPoiCountByIconCode(
            maxResultCount,
            maxTrackCount,
            chainIds,
            chainIds.capacity(),
            500
        )
    } else {
        Timber.tag(TAG).d("getPoiCountByMultiId: by Multi SubCategory")
        count = GetNearByPoiCountByMultiSubCategory(
            maxResultCount,
            maxTrackCount,
            chainIds,
            chainIds.capacity(),
            500
        )
    }

    return count
}

fun CConfigManager.formatDistance(distance:Double):String{
    val dist=WCharPointer(24)
    val unit= WCharPointer(24)
    GetDistanceFormat(distance,dist,unit)
    // Number and localized unit are joined with no space, so "1.2" with a unit localized as "km"
    // gives "1.2km".
    return dist.string+ResourceHelper.getInstance().getLocalizedString(unit.string)
}

fun buildAlongRouteDescription(context:Context,reason:String,value:String,unit:String,unitTypeValue: String? ): String{
    var description= ""
    var localizedReason =""
    var localizedUnit =""

    val resourceHelper = ResourceHelper.getInstance()

    // A missing string resource is logged and leaves the text empty instead of crashing
    try {
        // Reason and unit are resource names, looked up as string resources and then resolved
        // through the context.
        val reasonLabelId = resourceHelper.getResourceId(reason, "string")
        localizedReason = context.getString(reasonLabelId);
    } catch (e: Exception) {
        AppLogger.error2("InitialLog", "TF_alongRoute:reason: $e")
    }

    try {
        val unitLabelId = resourceHelper.getResourceId(unit, "string")
        localizedUnit = context.getString(unitLabelId);
    } catch (e: Exception) {
        AppLogger.error2("InitialLog", "TF_alongRoute:unit: $e")
    }

    // With reason "Height", value "3.5", unit "m" and type "max", the result is "Height 3.5m max".
    // A blank value or unit drops both and gives "Heightmax". A null unitTypeValue adds no
    // text.
    if (value.isNotBlank() && unit.isNotBlank()) {
        description = "$localizedReason $value$localizedUnit ${unitTypeValue.orEmpty()}"
    } else {
        description = "$localizedReason${unitTypeValue.orEmpty()}"
    }

    return description;

}

// Converts the placeholder road names anonymous_road and off_road to localized strings
fun translateRoadName(input: String): String {
    return if ("anonymous_road".equals(input, ignoreCase = true) || "off_road".equals(
            input, ignoreCase = true
        )
    ) {
        // The match ignores case, but the input is passed unchanged to the lookup, and the !!
        // throws if no localized string comes back.
        ResourceHelper.getInstance().getLocalizedString(input)!!
    } else {
        input
    }
}
