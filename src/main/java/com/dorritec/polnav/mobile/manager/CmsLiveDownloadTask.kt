/*
 * Timer task that downloads the CMS live XML into the app's files directory under a timestamped
 * name and hands it to CmsLiveFileCallback. When the network is unavailable the run does nothing
 * and waits for the next tick.
 */
package com.dorritec.polnav.mobile.manager

import android.content.Context

import java.net.URL
import java.util.TimerTask

class CmsLiveDownloadTask(
    private val context: Context,
    private val url: URL
) : TimerTask() {

    override fun run() {
        if (EventManager.isNetworkAvailable(context)) {
            val destinationDir = context.filesDir.absolutePath + "/"
            val fileName = EventManager.getTimeStamp() + "_CMSLive" + ".xml"
            EventManager.downloadFile(
                url,
                destinationDir,
                fileName,
                CmsLiveFileCallback::handleCmsLiveFile
            )
        }
    }

}
