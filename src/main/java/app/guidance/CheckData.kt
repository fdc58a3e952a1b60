/*
 * Holds a status response that Gson decodes from JSON, where each @SerializedName key maps to a
 * field and result nests a ResultData holding the itinerary list.
 */
package app.guidance

import com.google.gson.annotations.SerializedName

data class CheckData(
    @SerializedName("message")
    private val message: String,
    @SerializedName("result")
    val result: ResultData,
    @SerializedName("status")
    val status: Int
) {
    fun getMessageValue(): String = message

    override fun toString(): String {
        return "ISCheckData(message=${message}, result=${result}, status=${status})"
    }
}
