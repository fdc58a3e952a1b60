package com.dorritec.polnav.mobile.manager

import android.app.Activity
import android.util.Log

/**
 * Real-time tracking of the car's position. The setting "config_realtime_tracker" switches it on
 * or off; the map screen starts it once the user has seen the alert that tracking is on.
 */
object RealtimeTrackerManager {
    private const val TAG = "RealtimeTracker"

    var isEnabled = false

    var isRunning = false
        private set

    fun start(activity: Activity) {
        isRunning = isEnabled
        Log.d(TAG, "start from " + activity.localClassName + ", running=" + isRunning)
    }
}
