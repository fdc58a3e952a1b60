/*
 * Wraps Volley GET requests that report either a parsed body with its HTTP status or null, and
 * runs a thread-based binary file download. Two queues exist: the public requestQueue must be
 * created by initRequestQueue before requestStringWithToken or requestPlainString are used, while
 * the other three request functions use the lazily built private ownQueue. Each status-reporting
 * request overrides parseNetworkResponse. That override runs before the success listener, stores
 * the status in a captured local for the callback, and copies it into a file-level "last status"
 * variable.
 */
@file:JvmName("DownloadUtil")

package com.dorritec.polnav.mobile.util

import android.content.Context
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.dorritec.polnav.mobile.manager.CloudMemberManager
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.net.URL
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/*
 * 다운로드 유틸리티
 * - Volley StringRequest 래퍼 (JSON/평문)
 * - 바이너리 파일 다운로드 (OkHttp-free, 순수 Thread 기반)
 */

var requestQueue: RequestQueue? = null
/**
 * Shared by all three string requests, so it holds the status of whichever response was parsed
 * most recently.
 */
var lastStatusCode: Int = 0

fun initRequestQueue(context: Context) {
    // Uses the application context so the queue does not keep an Activity alive. Later calls keep
    // the existing queue.
    if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.applicationContext)
}

private var ownQueue: RequestQueue? = null

/**
 * Synchronized so that two first calls racing on different threads cannot each create a queue.
 */
@Synchronized
private fun ownQueue(context: Context): RequestQueue =
    ownQueue ?: Volley.newRequestQueue(context.applicationContext).also { ownQueue = it }

/**
 * 범용 문자열 요청 (콜백으로 반환)
 */
fun requestString(url: String, context: Context, callback: (String?, Int) -> Unit) {
    // Uses its own shared queue instead of requestQueue, so this works without
    // initRequestQueue.
    val queue = ownQueue(context)
    // Written by parseNetworkResponse on a Volley worker before the listener is delivered, so the
    // listener reads the real status. The error path always passes 0, so a 404 arrives as (null,
    // 0).
    var statusCode = 0
    val request = object : StringRequest(
        Request.Method.GET,
        url,
        Response.Listener<String> { response -> callback(response, statusCode) },
        Response.ErrorListener { _ -> callback(null, 0) }
    ) {
        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            response?.let { statusCode = it.statusCode; lastStatusCode = it.statusCode }
            return super.parseNetworkResponse(response)
        }
    }
    queue.add(request)
}

/**
 * 토큰 헤더를 포함한 JSON 문자열 요청 (콜백으로 반환)
 */
fun requestStringWithToken(url: String, callback: (String?, Int) -> Unit) {
    var statusCode = 0
    val request = object : StringRequest(
        Request.Method.GET,
        url,
        Response.Listener<String> { response -> callback(response, statusCode) },
        Response.ErrorListener { _ -> callback(null, 0) }
    ) {
        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            return response?.let {
                statusCode = it.statusCode
                lastStatusCode = it.statusCode
                try {
                    // Decodes the body as UTF-8 whatever charset the response headers declare. A
                    // null response falls through to the default parsing.
                    val utf8 = String(it.data, kotlin.text.Charsets.UTF_8)
                    Response.success(utf8, HttpHeaderParser.parseCacheHeaders(it))
                } catch (e: UnsupportedEncodingException) {
                    Response.error<String>(ParseError(e))
                }
            } ?: super.parseNetworkResponse(response)
        }

        // Rebuilt for every request, so each send carries the token CloudMemberManager returns at
        // that moment.
        override fun getHeaders(): MutableMap<String, String> {
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/json"
            headers["X-Polnav-Token"] = CloudMemberManager.getInstance().getAuthToken()
            return headers
        }
    }
    // If initRequestQueue was never called, requestQueue is null and the request is dropped.
    // Neither callback ever fires.
    requestQueue?.add(request)
}

/**
 * 평문 텍스트 응답 요청
 */
fun requestPlainString(url: String, callback: (String?, Int) -> Unit) {
    var statusCode = 0
    val request = object : StringRequest(
        Request.Method.GET,
        url,
        Response.Listener<String> { response -> callback(response, statusCode) },
        Response.ErrorListener { _ -> callback(null, 0) }
    ) {
        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            response?.let { statusCode = it.statusCode; lastStatusCode = it.statusCode }
            return super.parseNetworkResponse(response)
        }
    }
    // Same rule as above: without initRequestQueue this request is silently skipped.
    requestQueue?.add(request)
}

/**
 * 바이너리 파일 다운로드 (별도 스레드에서 URL 스트림으로 직접 처리)
 * @param urlString 다운로드 URL
 * @param fileName 저장할 파일 경로 (전체 경로)
 * @param onSuccessCallback 성공 콜백
 * @param onFailureCallback 실패 콜백 (오류 메시지)
 */
fun downloadFile(
    urlString: String,
    fileName: String,
    onSuccessCallback: () -> Unit,
    onFailureCallback: (String) -> Unit
) {
    // Both callbacks run on this background thread, not the main thread, so UI work must be posted
    // by the caller.
    Thread {
        try {
            URL(urlString).openStream().use { inStream ->
                BufferedInputStream(inStream).use { bis ->
                    val file = File(fileName)
                    // Returns false if the file already exists. FileOutputStream with append=false
                    // then truncates it, so old content is replaced. A missing parent directory
                    // makes this throw, which ends in the failure callback.
                    file.createNewFile()

                    val buf = ByteArray(1024)
                    var count: Int
                    FileOutputStream(file, false).use { fos ->
                        while (bis.read(buf, 0, buf.size).also { count = it } != -1) {
                            fos.write(buf, 0, count)
                        }
                    }
                    // Reached only after the output stream's use block has closed and flushed the
                    // file.
                    onSuccessCallback()
                }
            }
        } catch (e: Exception) {
            // Catches any exception, and the message is the exception's toString. Bytes written
            // before the failure stay in the file.
            onFailureCallback(e.toString())
        }
    }.start()
}

/**
 * JSON 배열 요청
 */
fun requestJsonArray(url: String, context: Context, callback: (JSONArray?) -> Unit) {
    // Unlike the other requests, this one reports no HTTP status. Failure is signalled only by a
    // null array.
    val queue = ownQueue(context)
    val request = object : JsonArrayRequest(
        Request.Method.GET,
        url,
        null,
        Response.Listener<JSONArray> { response -> callback(response) },
        Response.ErrorListener { _ -> callback(null) }
    ) {}
    queue.add(request)
}

/**
 * Kept apart from lastStatusCode, so JSON object responses never overwrite the status of the
 * string requests.
 */
var lastJsonStatusCode: Int = 0

/**
 * JSON 객체 요청
 */
fun requestJsonObject(url: String, context: Context, callback: (JSONObject?, Int) -> Unit) {
    val queue = ownQueue(context)
    var statusCode = 0
    val request = object : JsonObjectRequest(
        Request.Method.GET,
        url,
        null,
        Response.Listener<JSONObject> { response -> callback(response, statusCode) },
        Response.ErrorListener { _ -> callback(null, 0) }
    ) {
        override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
            response?.let { statusCode = it.statusCode; lastJsonStatusCode = it.statusCode }
            return super.parseNetworkResponse(response)
        }
    }
    queue.add(request)
}

private const val TAG = "DownloadUtil"
