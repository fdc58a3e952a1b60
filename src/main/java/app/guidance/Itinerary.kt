/*
 * Holds one itinerary stop that Gson decodes from JSON: a title and subtitle, a display
 * coordinate, a separate navigation coordinate, and custom voice texts for start and arrival. The
 * private fields are read through getter methods. The navigation coordinate is also offered as
 * degrees scaled by 100000 and converted to Int.
 */
package app.guidance

import com.google.gson.annotations.SerializedName

data class Itinerary(
    @SerializedName("title")
    private val title: String,
    @SerializedName("subTitle")
    private val subTitle: String,
    @SerializedName("longitude")
    private val longitude: Double,
    @SerializedName("latitude")
    private val latitude: Double,
    @SerializedName("navLongitude")
    private val navLongitude: Double,
    @SerializedName("navLatitude")
    private val navLatitude: Double,
    @SerializedName("customStartVoice")
    private val customStartVoice: String,
    @SerializedName("customArrivalVoice")
    private val customArrivalVoice: String
) {
    fun getArrivalVoice(): String = customArrivalVoice
    fun getStartVoice(): String = customStartVoice
    fun getLatitudeValue(): Double = latitude
    fun getLongitudeValue(): Double = longitude
    fun getNavLatitudeValue(): Double = navLatitude
    fun getNavLongitudeValue(): Double = navLongitude
    fun getSubTitleValue(): String = subTitle
    fun getTitleValue(): String = title
    /**
     * Multiplies by 1e5 and truncates toward zero, so 39.9123456 gives 3991234 and -116.4000019
     * gives -11640000. Double rounding can lower the last digit, as with 0.29, which gives 28999.
     */
    fun getNavLatitudeE5(): Int = (getNavLatitudeValue() * 100000).toInt()
    /**
     * Uses the same scaling and truncation as the latitude, applied to navLongitude.
     */
    fun getNavLongitudeE5(): Int = (getNavLongitudeValue() * 100000).toInt()

    override fun toString(): String {
        return "ISItineraries(title=${title}, subTitle=${subTitle}, " +
            "longitude=${longitude}, latitude=${latitude}, navLongitude=${navLongitude}, " +
            "navLatitude=${navLatitude}, customStartVoice=${customStartVoice}, " +
            "customArrivalVoice=${customArrivalVoice})"
    }
}
