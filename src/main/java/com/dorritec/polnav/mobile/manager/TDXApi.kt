/*
 * Keeps an access token and a cached snapshot of freeway service-area parking availability, both
 * fetched through one shared Volley queue. initializeToken either restores a unexpired token from
 * SharedPreferences or posts a client-credentials TokenRequest, whose success callback stores the
 * parsed Token in memory and in preferences. fetchParkingAvailability sends a ParkingRequest at
 * most once per 60 seconds; the request reads the current token when its headers are built, and
 * the response replaces cachedParking. The lookup functions only read cachedParking, so they
 * return false, null or 0 until a parking response has arrived.
 */
package com.dorritec.polnav.mobile.manager

import android.content.Context
import android.content.SharedPreferences
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import timber.log.Timber
import java.nio.charset.Charset

object TDXApi {
    private const val LOG_TAG = "nafish"
    /**
     * Compared only in shouldRefreshToken, so it throttles parking fetches, not token requests.
     */
    private const val CACHE_TIMEOUT_MS = 60*1000 // 60 seconds

    private const val PREFS_NAME = "TDX"
    /**
     * Resolved once, when the object is first initialized; TOKEN_URL and the ParkingRequest URL
     * are both built from this value.
     */
    private val BASE_URL = ServerApiManager.resolveHost("https://tdx.transportdata.tw")
    private const val TOKEN_KEY = "accessToken"
    private const val EXPIRE_KEY = "expireTime"

    private val TOKEN_URL = "$BASE_URL/auth/realms/TDXConnect/protocol/openid-connect/token"
    private const val API_PATH = "/api/basic"

    /**
     * "%24" is the percent-encoded '$', so the query sent is $format=JSON.
     */
    private const val FORMAT_QUERY = "%24format=JSON"
    private const val SERVICE_AREA_PATH = "/Road/Freeway/ServiceArea?"
    private const val PARKING_PATH = "/v1/Parking/OffStreet/ParkingAvailability"

    private var client = Client("", "")

    /**
     * Until a token is restored or fetched, the access value is null, and ParkingRequest's header
     * becomes "Bearer null".
     */
    private var token = Token()

    private var cachedParking: ServiceAreaParkingAvailability? = null
    /**
     * Starting at 0 makes the first throttle check pass, because now minus 0 is far above 60,000.
     */
    private var lastRefreshTime: Long = 0

    private var requestQueue: RequestQueue? = null

    private fun getRequestQueue(context: Context): RequestQueue {
        // Built from the application context, so the queue holds no Activity. It is created on
        // first use and reused for every later request.
        return requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
    }

    private fun shouldRefreshToken(): Boolean {
        val now = System.currentTimeMillis()
        // Example: with the last stamp at 10,000 ms, a call at 70,001 gives 60,001 > 60,000 and
        // returns true, while a call at 70,000 returns false. The stamp moves only when true is
        // returned.
        if (now - lastRefreshTime > CACHE_TIMEOUT_MS) {
            lastRefreshTime = now
            return true
        }
        return false
    }

    /**
     * The token is replaced only in the success callback, after the call has returned. On error
     * the old token stays and nothing is retried. Requests go through the shared RequestQueue.
     */
    private fun requestToken(context: Context) {
        Timber.tag(LOG_TAG).d("TDXApi:refreshToken:")
        // Get the shared RequestQueue.
        val queue = getRequestQueue(context)

        // Request a string response from the provided URL.
        val tokenRequest = TokenRequest(Response.Listener<String> { response ->
            Timber.tag(LOG_TAG).d("TDXApi:refreshToken: good response.")

            // save the token first
            token = Gson().fromJson<Token>(response, Token::class.java)

            // then save access token in a shared preference
            saveToken(token, context)
        }, Response.ErrorListener { error ->
            Timber.tag(LOG_TAG).d("TDXApi:refreshToken: error response with $error")
        })

        // Add the request to the RequestQueue.
        queue.add(tokenRequest)
    }

    private fun saveToken(token: Token, context: Context) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // expires_in is in seconds. For example, 3600 gives an expiry of now + 3,600,000 ms, which
        // initializeToken later compares against the clock.
        val expireTime = System.currentTimeMillis() + token.getExpirySeconds() * 1000
        Timber.tag(LOG_TAG).d("TDXApi:saveAccessToken: expired at $expireTime")
        preferences.edit()
            .putString(TOKEN_KEY, token.getTokenValue())
            .putLong(EXPIRE_KEY, expireTime)
            .apply()
    }

    private fun onParkingResponse(response: String) {
        // Replaces the whole snapshot rather than merging it, so a car park missing from the new
        // response is no longer found by the lookups.
        cachedParking = Gson().fromJson<ServiceAreaParkingAvailability>(response,
            ServiceAreaParkingAvailability::class.java)
        cachedParking?.getAvailabilityList()?.forEach {
            Timber.tag(LOG_TAG).d("TDXApi:updateServiceAreaParkingInformation: " + it.getDisplayText())
        }
    }

    private fun onParkingError(error: VolleyError) {
        Timber.tag(LOG_TAG).d("TDXApi:updateServiceAreaParkingInformation: " + error.toString())
    }

    fun hasServiceArea(serviceAreaName:String):Boolean {
        cachedParking?.getAvailabilityList()?.forEach {
            // Uses a substring match, unlike the exact equality in the two functions below. A
            // query "A" matches a car park named "AB".
            if(it.getNameInfo().getChineseText().contains(serviceAreaName))
                return true
        }
        return false
    }
    fun getRemainingSpacesText(serviceAreaName:String):String? {
        return cachedParking?.let { availability ->
            val area = availability.getAvailabilityList().find { it.getNameInfo().getChineseText() == serviceAreaName }
            // Returns null both when no snapshot exists and when no name matches exactly.
            // Otherwise it returns a fixed prefix followed by the count, e.g. the prefix then
            // "12".
            area?.let { "剩餘車位" + it.getFreeCount() }
        }
    }

    // Returns the available space count of the matching car park, or 0.
    fun getAvailableSpaces(serviceAreaName:String):Int {
        // Returns 0 for a missing snapshot, for no match, and for a car park with no free spaces,
        // so callers cannot tell these cases apart.
        return cachedParking?.let { availability ->
            val area = availability.getAvailabilityList().find { it.getNameInfo().getChineseText() == serviceAreaName }
            area?.let {
                val fullCode = it.getFullCode()
                val freeCount = it.getFreeCount()
                freeCount }
        }?:0
    }

    fun initializeToken(context: Context) {
        // initialize the token
        val preferences: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val tokenValue: String? = preferences.getString(TOKEN_KEY, null)
        if (null != tokenValue) {
            // The default of 0 makes a token saved without an expiry count as expired.
            val expireTime = preferences.getLong(EXPIRE_KEY, 0)
            val now = System.currentTimeMillis()
            if (expireTime > now) {
                Timber.tag(LOG_TAG).d("TDXApi:initialToken: from shared preference")
                // Built with defaults: type "Bearer" and expiry 0. Expiry is only read by
                // saveToken, which is not called on this path.
                token = Token(tokenValue)
            } else {
                Timber.tag(LOG_TAG).d("TDXApi:initialToken: expired.")
                requestToken(context)
            }
        } else {
            Timber.tag(LOG_TAG).d("TDXApi:initialToken:  refresh token.")
            requestToken(context)
        }
    }

    /**
     * Updates service area parking data.
     */
    fun fetchParkingAvailability(context: Context) {
        // A request goes out only when the network check reports a connection and the 60-second
        // window has passed. shouldRefreshToken() runs only when connected and stamps the time
        // when it returns true.
        if (!ConnectionUtils.isNetworkConnected(context) || !shouldRefreshToken()) {
            // Returning here skips queue creation and leaves cachedParking unchanged.
            return
        }

        // Get the shared RequestQueue.
        val queue = getRequestQueue(context)

        // Request a string response from the provided URL.
        val parkingRequest = ParkingRequest(Response.Listener<String> { response ->
            onParkingResponse(response)
        }, Response.ErrorListener { error ->
            onParkingError(error)
        })

        // Add the request to the RequestQueue.
        queue.add(parkingRequest)
    }

    data class NameType(
        private @SerializedName("Zh_tw") val Zh_tw: String,
        private @SerializedName("En") val En: String
    ) {
        fun getEnglishText():String { return En }
        fun getChineseText():String { return Zh_tw }
    }

    /**
     * One car park entry from the response. The lookups above match on
     * getNameInfo().getChineseText() and read AvailableSpaces through getFreeCount().
     */
    data class ServiceAreaData(
        private @SerializedName("CarParkID") val CarParkID:String,
        private @SerializedName("CarParkName") var CarParkName: NameType,
        private @SerializedName("TotalSpaces") val TotalSpaces:Int,
        private @SerializedName("AvailableSpaces") val AvailableSpaces:Int,
        private @SerializedName("AreaAvailabilities") val AreaAvailabilities:ArrayList<ParkingData>,
        private @SerializedName("ServiceStatus") val ServiceStatus:Int,
        private @SerializedName("FullStatus") val FullStatus:Int,
        private @SerializedName("ChargeStatus") val ChargeStatus:Int,
        private @SerializedName("DataCollectTime") val DataCollectTime:String
    ) {
        /**
         * Example: a name "N" with 12 available, 80 total and FullStatus 0 gives "N:12/80[0]".
         */
        fun getDisplayText():String { return CarParkName.getChineseText() + ":" + AvailableSpaces + "/" + TotalSpaces + "[" + FullStatus + "]" }

        fun getAreas():ArrayList<ParkingData> { return AreaAvailabilities }

        fun getFreeCount():Int { return AvailableSpaces }

        fun getParkId():String { return CarParkID }

        fun getNameInfo():NameType { return CarParkName }

        fun setNameInfo(nameInfo: NameType) { CarParkName = nameInfo }

        fun getChargeCode():Int { return ChargeStatus }

        fun getCollectTime():String { return DataCollectTime }

        fun getFullCode():Int { return FullStatus }

        fun getServiceCode():Int { return ServiceStatus }

        fun getCapacityTotal():Int { return TotalSpaces }
    }

    /**
     * Per-area breakdown inside one car park, reachable through getAreas. The lookups in this
     * object do not read it.
     */
    data class ParkingData(
        private @SerializedName("ParkingAreaID") val ParkingAreaID:String,
        private @SerializedName("SpaceType") val SpaceType:Int,
        private @SerializedName("NumberOfSpaces") val NumberOfSpaces:Int,
        private @SerializedName("AvailableSpaces") val AvailableSpaces:Int
    ) {
        fun getFreeCount():Int { return AvailableSpaces }

        fun getCapacity():Int { return NumberOfSpaces }

        fun getAreaId():String { return ParkingAreaID }

        fun getSpaceKind():Int { return SpaceType }
    }

    /**
     * Top-level parking response. getAvailabilityList is the list that every lookup scans.
     */
    data class ServiceAreaParkingAvailability(
        private @SerializedName("UpdateTime") val UpdateTime:String,
        private @SerializedName("ParkingAvailabilities") var ParkingAvailabilities:ArrayList<ServiceAreaData>
    ) {
        fun getAvailabilityList():ArrayList<ServiceAreaData> { return ParkingAvailabilities }
        fun setAvailabilityList(list: ArrayList<ServiceAreaData>) { ParkingAvailabilities = list }
        fun getUpdateTimeText():String { return UpdateTime }
    }

    /**
     * Defaults apply when the object is built in code, as initializeToken does. Gson fills the
     * fields from the token endpoint's access_token, expires_in and token_type keys.
     */
    data class Token(
        private @SerializedName("access_token") val access_token:String? = null,
        private @SerializedName("expires_in") val expires_in:Int = 0,
        private @SerializedName("token_type") val token_type:String = "Bearer"
    ) {
        fun getTokenValue():String? { return access_token }

        fun getExpirySeconds():Int { return expires_in }

        fun getTokenKind():String { return token_type }
    }

    data class Client(
        private val id:String,
        private val secret:String
    ) {
        fun getId():String { return id }

        fun getSecret():String { return secret }
    }

    /**
     * Posts a form-style client_credentials body to TOKEN_URL, using Volley's default form content
     * type for StringRequest bodies.
     */
    private class TokenRequest(listener: Response.Listener<String>?, errorListener: Response.ErrorListener?): StringRequest(
        Request.Method.POST, TOKEN_URL, listener, errorListener) {
        override fun getBody(): ByteArray {
            // Reads client when Volley asks for the body, not when the request is constructed.
            val postBody = "grant_type=client_credentials&client_id=${client.getId()}&client_secret=${client.getSecret()}"
            val post = postBody.toByteArray(Charset.defaultCharset())

            // the client secret is masked in the log
            Timber.tag(LOG_TAG).d("TDXApi:getBody: grant_type=client_credentials&client_id=${client.getId()}&client_secret=***")
            return post
        }
    }

    private class ParkingRequest(listener: Response.Listener<String>?, errorListener: Response.ErrorListener?): StringRequest(
        Request.Method.GET, BASE_URL + API_PATH + PARKING_PATH + SERVICE_AREA_PATH + FORMAT_QUERY, listener, errorListener) {
        override fun getHeaders(): MutableMap<String,String> {
            val headerMap = HashMap<String,String>()
            // Called by Volley when the request is being sent. The token read at that moment is
            // used, so a token stored after queuing but before sending still applies.
            headerMap["authorization"]  = token.getTokenKind() + " " + token.getTokenValue()
            return headerMap
        }
    }
}
