/*
 * Keeps an MQTT link to a broker that sends shared itineraries for this device, and turns each
 * delivery into the itineraries, label and sync time the app reads. A java.util.Timer runs
 * SyncTimerTask every 3 seconds after a 3 second delay. On each tick it applies JSON handed in
 * through pushTransferItinerary; failing that, it connects while the network is up and isEnabled
 * is set, and otherwise it disconnects. Once connected, the client subscribes to the device's
 * itinerary topic and, after the subscription succeeds, publishes a request. Each arriving message
 * is acknowledged with its id, saved to a timestamped file and passed on through dispatchUpdate.
 */
package com.dorritec.polnav.mobile.manager

import android.content.Context
import android.util.Log
import app.guidance.Itinerary
import app.guidance.ReceiveData
import com.google.gson.Gson
import com.dorritec.polnav.mobile.app.MobileApplication
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication
import com.dorritec.polnav.mobile.dao.RouteItem
import com.dorritec.polnav.mobile.util.AppLogger
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.TimerPingSender
import org.json.JSONObject
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence as ClientStore
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask

/**
 * As a Kotlin object, the client, options and message callback are built once, the first time any
 * member is touched.
 */
object ItinerarySharingManager {
    private const val TAG = "IS_Manager"
    private const val BROKER_HOST = "mqtt.example"
    private const val BROKER_PORT = 8883
    // The broker address can be set from outside (system property "polnav.mqtt.url", e.g. a broker on this machine).
    private val BROKER_URL = System.getProperty("polnav.mqtt.url", "ssl://" + BROKER_HOST + ":" + BROKER_PORT)
    /**
     * Built with in-memory persistence, so in-flight delivery state is not kept once the process
     * ends.
     */
    private var mqttClient: MqttAsyncClient
    private val connectOptions: MqttConnectOptions

    interface UpdateCallback {
        fun onUpdated()
    }

    /**
     * Called from dispatchUpdate on the MQTT callback thread or the timer thread, not on the
     * Android main thread.
     */
    var callback: UpdateCallback? = null

    /**
     * Read by the timer task on each tick; while false, a tick with no pending JSON disconnects
     * instead of connecting.
     */
    var isEnabled = false
    /**
     * Set to true by the first arriving message; nothing in this object sets it back to false.
     */
    var isReady = false

    /**
     * Used as the suffix of all three topics, so each device talks on its own set of topics.
     */
    private val DEVICE_ID = "android_" + MobileApplication.deviceUuid
    private const val CLIENT_ID = "YOUR_MQTT_USERNAME"
    private const val PASSWORD = "YOUR_MQTT_PASSWORD"

    private val ITINERARY_TOPIC = "polstar/itinerary/uuid/" + DEVICE_ID
    private val ITINERARY_ACK_TOPIC = "polstar/itinerary_ack/uuid/" + DEVICE_ID
    private val ITINERARY_REQ_TOPIC = "polstar/itinerary_req/uuid/" + DEVICE_ID
    /**
     * Guarded by the object's monitor. pushTransferItinerary writes it and the timer task swaps it
     * for an empty string, so each pushed payload is applied at most once, and a second push
     * before the next tick replaces the first.
     */
    private var pendingJson: String


    /**
     * QoS 0 means at most once delivery, so the broker does not retry the subscription or either
     * publish.
     */
    private const val QOS = 0
    private const val period: Long = 3000
    private const val initialDelay: Long = 3000
    /**
     * Set by stop() and cleared by start(); connect() returns early while it is set.
     */
    private var stopped = false
    /**
     * Set when the subscription succeeds; cleared on connection loss, subscription failure or
     * disconnect.
     */
    private var subscribed = false
    private var timer: Timer? = null

    /**
     * Local time at which the current itineraries were applied, in yyyy-MM-dd HH:mm:ss form.
     */
    var syncTime: String? = null
    var syncLabel: String? = null
    var itineraries: ArrayList<Itinerary>

    init {
        // A newly generated client id is used for each process, so the broker sees every run as a
        // new client.
        mqttClient = MqttAsyncClient(BROKER_URL, MqttAsyncClient.generateClientId(),
            ClientStore(), TimerPingSender()
        )
        val options = MqttConnectOptions()
        options.setUserName(CLIENT_ID)
        options.setPassword(PASSWORD.toCharArray())
        connectOptions = options

        pendingJson = ""
        // connectComplete runs after every successful connect, so each new connection subscribes
        // again.
        mqttClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverUri: String?) {
                AppLogger.trace2("InitialLog", "ItiShareMgr++")
                subscribe()
            }

            override fun connectionLost(throwable: Throwable?) {
                AppLogger.trace2("InitialLog", "+ItiShareMgr")
                subscribed = false
            }

            override fun messageArrived(topic: String?, mqttMessage: MqttMessage?) {
                AppLogger.trace2("InitialLog", "++ItiShareMgr")
                isReady = true
                // The payload text is parsed as ReceiveData, and the ack is published before the
                // shared fields are updated.
                val data = Gson().fromJson(
                    mqttMessage.toString(), ReceiveData::class.java
                )
                publishAck(data.getReceiveIdValue())
                itineraries = data.itineraries
                syncLabel = data.getItineraryNameValue()
                val dateTime = LocalDateTime.now()
                syncTime = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

                // save mqttMessage to json file
                try{
                    val datetimeStr = dateTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                    // The folder is created if it is absent, and the path is built by string
                    // joining, so filesDirPath must end with a separator. Names have one-second
                    // resolution, so two messages in the same second write to the same file and
                    // the later one overwrites it.
                    File(MobileApplication.filesDirPath + "TransferredItinerary/", "${datetimeStr}.json")
                        .apply { parentFile?.mkdirs() }.writeText(mqttMessage.toString())
                } catch(e:IOException){
                    e.printStackTrace()
                    Log.d(TAG, "messageArrived but save failed")
                }

                dispatchUpdate()
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                AppLogger.trace2("InitialLog", "ItiShareMgr+")
            }
        })

        // Stays empty until the first message arrives or a pushed payload is applied.
        itineraries = ArrayList<Itinerary>()
    }

    /**
     * Runs on the timer thread and makes one of three choices per tick: apply pushed JSON,
     * connect, or disconnect.
     */
    class SyncTimerTask(private val context: Context) : TimerTask() {
        override fun run() {
            AppLogger.trace2("InitialLog", "ItiShareMgr execute - 1")
            // The read and the reset happen under the same lock that pushTransferItinerary uses,
            // so no payload is taken twice.
            val json = synchronized(ItinerarySharingManager) { pendingJson.also { pendingJson = "" } }
            // Pushed JSON takes priority; the return skips the connect or disconnect step for that
            // tick.
            if(json.length != 0){
                val data = Gson().fromJson(
                    json, ReceiveData::class.java)
                itineraries = data.itineraries
                syncLabel = data.getItineraryNameValue()
                val dateTime = LocalDateTime.now()
                syncTime = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                dispatchUpdate()
                return
            } else if (ConnectionUtils.isNetworkConnected(context) && isEnabled) {
                AppLogger.trace2("InitialLog", "ItiShareMgr execute - 2")
                // start() does nothing when already connected, so repeated ticks do not open new
                // connections.
                start()

            } else {
                AppLogger.trace2("InitialLog", "ItiShareMgr execute - 3")
                stop()
            }
        }
    }

    fun startTimer(context:Context) {
        AppLogger.trace2("InitialLog", "ItiShareMgr + execute")
        // The timer is created only once; later calls are ignored, and the context from the first
        // call is kept for every network check.
        if (timer == null) {
            timer = Timer()
            timer?.schedule(SyncTimerTask(context), initialDelay, period)
        }
    }

    /**
     * Builds one RouteItem per itinerary, in list order; the start and arrival voice names are
     * stored in the imageName and thumbnail fields.
     */
    fun getItineraryRecords(): ArrayList<RouteItem> {
        var itineraryRecords = ArrayList<RouteItem>()
        val polnavApp = PolnavAndroidApplication.getInstance()

        for (it in itineraries){

            val marker = polnavApp.findOrCreateNamedRecord( it.getTitleValue(), 5,
                it.getNavLongitudeE5(), it.getNavLatitudeE5())
            marker.setLabel(it.getSubTitleValue())
            val itineraryRecord = ItineraryManager.getInstance().recordToDestination( marker )

            itineraryRecord.imageName = it.getStartVoice()
            itineraryRecord.thumbnail = it.getArrivalVoice()

            itineraryRecords.add( itineraryRecord )
        }

        return itineraryRecords
    }

    private fun start() {
        AppLogger.trace2("InitialLog", "ItiShareMgr start - 1")
        if (mqttClient.isConnected) {
            AppLogger.trace2("InitialLog", "ItiShareMgr start - 2")
            return
        }

        // Clears the flag that a previous stop() set, so connect() can proceed.
        stopped = false
        connect()
    }

    private fun stop() {
        AppLogger.trace2("InitialLog", "ItiShareMgr stop - 1")
        stopped = true
        disconnect()
    }

    private fun connect() {
        AppLogger.trace2("InitialLog", "ItiShareMgr stop - 2")
        if (stopped) {
            AppLogger.trace2("InitialLog", "ItiShareMgr stop - 3")
            return
        }

        try {
            // The connect call returns at once; ConnectListener only logs the result, and
            // subscribing happens later in connectComplete.
            mqttClient.connect(connectOptions, null, ConnectListener())

        } catch (p:MqttException) {
            p.printStackTrace()

        } catch (e:Exception) {
            e.printStackTrace()
        }
    }

    private fun disconnect() {
        AppLogger.trace2("InitialLog", "++++ +")
        // Disconnects only when connected, but marks the subscription as gone in either case.
        if (mqttClient.isConnected) {

            try {
                mqttClient.disconnect()

            } catch (p:MqttException) {
                p.printStackTrace()

            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
        subscribed = false
    }

    private fun subscribe() {
        AppLogger.trace2("InitialLog", "++")
        try {
            // Subscribes asynchronously, and the listener is attached to the returned token.
            mqttClient.subscribe(ITINERARY_TOPIC, QOS)
                .setActionCallback(subscribeListener())
        } catch (p: MqttException) {
            p.printStackTrace()
            AppLogger.trace2("InitialLog", "++++++++++++++++++ M")
        } catch (e: Exception) {
            e.printStackTrace()
            AppLogger.trace2("InitialLog", "++++++++++++++++++++ E")
        }
    }

    fun isConnected():Boolean {
        if( mqttClient.isConnected ){
            AppLogger.trace2("InitialLog", "++")
            return true
        }
        return false
    }

    internal class ConnectListener : IMqttActionListener {
        override fun onFailure(
            token: IMqttToken?,
            exception: Throwable?
        ) {
            AppLogger.trace2("InitialLog", "++")
        }

        override fun onSuccess( token: IMqttToken?) {
            AppLogger.trace2("InitialLog", "++")
        }
    }

    internal class subscribeListener : IMqttActionListener {
        override fun onFailure( token: IMqttToken?, exception: Throwable?) {
            AppLogger.trace2("InitialLog", "++")
            subscribed = false
        }

        override fun onSuccess( iMqttToken: IMqttToken?) {
            AppLogger.trace2("InitialLog", "++")
            subscribed = true
            // The request is sent only after the subscription is confirmed, so the broker's answer
            // on the itinerary topic can be received.
            publishRequest()
        }
    }

    fun pushTransferItinerary(json:String?){
        Log.d(TAG, "IS_Manager: pushTransferItinerary: "+json)
        AppLogger.trace2("InitialLog", "++")
        if(!json.isNullOrEmpty()){
            // Null or empty input is ignored, so a pending payload cannot be cleared through this
            // call.
            synchronized(this) { pendingJson = json }
        }
    }

    private fun dispatchUpdate() {
        // The itinerary manager is refreshed before the callback, and this happens whether or not
        // a callback is set.
        ItineraryManager.getInstance().createItineraryFromLog()
        if (callback != null) {
            callback?.onUpdated()
        } else {
            AppLogger.trace2("InitialLog", "++")
        }
    }

    internal class AckPublishListener : IMqttActionListener {
        override fun onFailure( token: IMqttToken?, exception: Throwable?) {
            AppLogger.trace2("InitialLog", "++")
        }

        override fun onSuccess( iMqttToken: IMqttToken?) {
            AppLogger.trace2("InitialLog", "++")
        }
    }

    internal class RequestPublishListener : IMqttActionListener {
        override fun onFailure( token: IMqttToken?, exception: Throwable?) {
            AppLogger.trace2("InitialLog", "++")
        }

        override fun onSuccess( iMqttToken: IMqttToken?) {
            AppLogger.trace2("InitialLog", "++")
        }
    }

    private fun publishAck(id: Int) {
        val obj = JSONObject()
        // The ack body is a one-field JSON object; for example, id 42 gives {"id":42}.
        obj.put("id", id)
        val message = obj.toString().toByteArray(Charsets.UTF_8)
        val mqttMessage = MqttMessage( message )
        AppLogger.trace2("InitialLog", "++")
        mqttClient.publish(ITINERARY_ACK_TOPIC, mqttMessage, QOS,
            AckPublishListener()
        )
    }

    private fun publishRequest() {
        // The request body is a single space; the device is identified only by the topic suffix.
        val message = " ".toByteArray(Charsets.UTF_8)
        val mqttMessage = MqttMessage( message )
        AppLogger.trace2("InitialLog", "++")
        mqttClient.publish(ITINERARY_REQ_TOPIC, mqttMessage, QOS,
            RequestPublishListener()
        )

    }
}
