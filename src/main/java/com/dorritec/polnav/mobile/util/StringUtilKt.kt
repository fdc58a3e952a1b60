/*
 * Looks up Android resources by id or name through the application context, and strips parts from
 * address strings. The resource helpers swallow exceptions and fall back to null, 0, an empty
 * string or the input itself. Each address helper runs one regex and returns the shortened text,
 * or null when the pattern is absent.
 */
@file:JvmName("StringUtilKt")

package com.dorritec.polnav.mobile.util

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.util.namedGroup
import com.dorritec.polnav.mobile.app.MobileApplication
import java.io.InputStream
import timber.log.Timber

private const val TAG = "StringUtil"

@Suppress("NOTHING_TO_INLINE")
inline fun InputStream.ignoreStream() {
}

@Suppress("NOTHING_TO_INLINE")
inline fun String.ignoreString() {
}

@Suppress("NOTHING_TO_INLINE")
inline fun String.ignoreHeadName(headName: String) {
}

fun getDrawableById(imgId: Int): Drawable? {
    // Id 0 is never a valid resource, so it returns null at once.
    if (imgId == 0) return null
    val context = MobileApplication.getAppContext()
    var d: Drawable? = null
    try {
        val drawable = ContextCompat.getDrawable(context, imgId)
        if (drawable != null) {
            // Bounds start empty; setting them to the minimum size lets callers draw it directly.
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            d = drawable
        }
    } catch (ignored: Exception) {
    }

    return d
}

fun String.getDrawableByName(): Drawable? {
    val imgId = getResourceId("drawable")
    return getDrawableById(imgId)
}

fun String.getResourceId(exName: String?): Int {
    if (null == exName) return 0

    var d: Int = 0
    try {
        val context = MobileApplication.getAppContext()
        // getIdentifier returns 0 when no resource of this name and type exists.
        d = context.resources.getIdentifier(this, exName, context.packageName)
    }
    catch (ignored: Exception) { }
    return d
}

fun getStringById(id: Int): String {
    var d: String = ""
    try {
        d = MobileApplication.getAppContext().getString(id)
    }
    catch (ignored: Exception) {
    }
    return d
}

fun String.getLocalizedString(): String {
    val id = getStringResourceId()
    // With no string resource named after the text, the text itself is returned.
    if (id == 0) return this
    return getStringById(id)
}

fun String.getStringResourceId(): Int {
    return getResourceId("string")
}

val String.ignoreText: Unit get() {}

fun String.getTurnListName() : String {
    // Example: icons\Turn Left.png finds the backslash at 5, keeps Turn Left up to the dot and
    // gives turnlist_Turn_Left; without a separator the name starts at 0, and without a dot
    // substring throws.
    var idx = this.indexOf("\\")
    if (idx == -1) {
        idx = this.indexOf("/")
    }
    val s = idx + 1
    val e = indexOf(".")
    val str = substring(s, e)
    return "turnlist_" + str.replace(" ", "_")
}

fun String.isNotZeroPrefixed() : Boolean {
    // Empty text and "0" alone count as not zero-prefixed; "05" does not.
    if (this.length <= 1) return true
    return !this.startsWith("0")
}

// Strips the floor and optional room number that follow a house number
fun String.removeFloorAndRoom() : String? {
    // Example: 中山路10號3樓5室 matches floor 3樓 and room 5室 after 10號, giving 中山路10號; each replace
    // removes every occurrence of that text.
    val regex = Regex("(?<=\\d號)(?<floor>之?\\d+[樓Ff]層?)(?<room>[之|\\-]?\\d+室?)?")
    val match = regex.find(this)
    match?.apply {
        var ret: String? = null
        val groups = match.groups
        val floor = groups.namedGroup("floor")?.value
        floor?.also {
            Timber.tag(TAG).d("removeFloorAndRoom: floor found! remove from $groups")
            ret = this@removeFloorAndRoom.replace(it, "")
        }
        val room = groups.namedGroup("room")?.value
        room?.also {
            ret=ret?.replace(it, "")
            Timber.tag(TAG).d("removeFloorAndRoom: room found! remove from $ret")
        }

        return ret
    }
    return null
}

fun String.removeNeighborhood() : String? {
    // Matches ASCII or full-width digits before 鄰, so 中正里5鄰中山路 becomes 中正里中山路.
    val regex = Regex("(?<neighborhood>[0-9０-９]+鄰)")
    val match = regex.find(this)
    match?.apply {
        var ret: String? = null
        val groups = match.groups
        val neighborhood = groups.namedGroup("neighborhood")?.value
        neighborhood?.also {
            Timber.tag(TAG).d("removeNeighborhood: neighborhood found! remove from $groups")
            ret = this@removeNeighborhood.replace(it, "")
        }
        return ret
    }
    return null
}

fun String.removeZipCode() : String? {
    // The digits must open the string, followed by a city ending in 縣 or 市, a district ending in
    // 鄉, 鎮, 市 or 區, and more text; 100臺北市中正區重慶南路 loses its leading 100.
    val regex = Regex("(?<zipcode>(^\\d{3}?)|(^\\d{5})|(^\\d{6}))" + // zipcode
            "(?<city>\\D+?[縣市])" + // city
            "(?<district>\\D+?[鄉鎮市區])" + // district
            "(?<others>.+)") // others

    val match = regex.find(this)
    match?.apply {
        var ret: String? = null
        val groups = match.groups
        val zipCode = groups.namedGroup("zipcode")?.value
        zipCode?.also {
            Timber.tag(TAG).d("removeZipCode: zipCode Found! remove from ${this@removeZipCode}")
            ret = this@removeZipCode.replace(it, "")
        }
        return ret
    }
    return null
}

inline fun String.normalizeUtf8() : String {
    // The round trip turns unpaired surrogates into '?'.
    return String(this.toByteArray(Charsets.UTF_8), Charsets.UTF_8)
}
