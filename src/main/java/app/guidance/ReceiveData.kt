/*
 * Holds a received itinerary batch that Gson decodes from JSON, with the JSON key id filling
 * receiveId. The itineraries ArrayList is handed out by reference, so changes made by a caller are
 * visible through this object.
 */
package app.guidance

import com.google.gson.annotations.SerializedName

data class ReceiveData(
    @SerializedName("id")
    private val receiveId: Int,
    @SerializedName("itineraryName")
    private val itineraryName: String,
    @SerializedName("itineraries")
    val itineraries: ArrayList<Itinerary>
) {
    fun getReceiveIdValue(): Int = receiveId

    fun getItineraryNameValue(): String = itineraryName

    override fun toString(): String {
        return "ISReceiveData(id=${receiveId}, itineraryName=${itineraryName}, itineraries=${itineraries})"
    }
}
