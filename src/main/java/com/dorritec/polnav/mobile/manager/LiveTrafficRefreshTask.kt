/*
 * Timer task that downloads live traffic to the same directory and file name on every run and
 * passes the file to LiveTrafficImportCallback. It does not check network availability before
 * downloading.
 */
package com.dorritec.polnav.mobile.manager

import java.net.URL
import java.util.TimerTask

class LiveTrafficRefreshTask(
    private val url: URL,
    private val directory: String,
    private val fileName: String
) : TimerTask() {

    override fun run() {
        EventManager.downloadFile(
            url,
            directory,
            fileName,
            LiveTrafficImportCallback::importLiveTrafficData
        )
    }

}
