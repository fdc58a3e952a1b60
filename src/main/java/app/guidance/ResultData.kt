/*
 * Holds the result part of a CheckData response that Gson decodes from JSON. It keeps the creation
 * time as an unparsed string, an id, the itinerary list and two transfer flags.
 */
package app.guidance

import com.google.gson.annotations.SerializedName

data class ResultData(
    @SerializedName("createTime")
    private val createTime: String,
    @SerializedName("id")
    private val id: Int,
    @SerializedName("isTransfered")
    private val isTransfered: Boolean,
    @SerializedName("isTransferred")
    private val isTransferred: Boolean,
    @SerializedName("itinerary")
    val itinerary: ArrayList<Itinerary>,
    @SerializedName("itineraryName")
    private val itineraryName: String
) {
    /**
     * Reflects only the JSON key isTransfered. It is never combined with isTransferred, so the two
     * flags can disagree.
     */
    fun isTransfered(): Boolean = isTransfered

    /**
     * Reflects only the JSON key isTransferred, separate from isTransfered above.
     */
    fun isTransferred(): Boolean = isTransferred

    fun getCreateTimeValue(): String = createTime
    fun getIdValue(): Int = id
    fun getItineraryNameValue(): String = itineraryName

    override fun toString(): String {
        return "ISResultData(createTime=${createTime}, id=${id}, isTransfered=${isTransfered}, " +
                "isTransferred=${isTransferred}, itinerary=${itinerary}, itineraryName=${itineraryName})"
    }
}
