/*
 * Repeating timer task that drives the CCTV and section downloads, with EventManager.flags[1] and
 * flags[2] as the done markers that the import callbacks set. Each run requests only the imports
 * that have not yet succeeded. Once both flags are true, the next run cancels, purges and clears
 * EventManager.downloadTimer.
 */
package com.dorritec.polnav.mobile.manager

import android.content.Context

import java.net.URL
import java.util.TimerTask

import timber.log.Timber

class DownloadCheckTask(
    private val context: Context,
    private val cctvUrl: URL,
    private val sectionUrl: URL,
    private val liveUrl: URL
) : TimerTask() {

    override fun run() {
        // Checked before the network test, so the timer is shut down even while offline.
        if (EventManager.flags[1] && EventManager.flags[2]) {
            Timber.tag("Traffic2.0").d("EventManager:Download: done")
            EventManager.downloadTimer?.cancel()
            EventManager.downloadTimer?.purge()
            EventManager.downloadTimer = null
            return
        }

        if (!EventManager.isNetworkAvailable(context)) {
            return
        }

        if (!EventManager.flags[1]) {
            val destinationDir = context.filesDir.absolutePath + "/"
            val fileName = EventManager.getTimeStamp() + "_CCTV" + ".xml"
            EventManager.downloadFile(
                cctvUrl,
                destinationDir,
                fileName,
                CctvImportCallback::importCctvData
            )
        }

        // A section request goes out again on every run until a section import succeeds.
        if (!EventManager.flags[2]) {
            val destinationDir = context.filesDir.absolutePath + "/"
            val fileName = EventManager.getTimeStamp() + "_Section" + ".xml"
            val liveFileName = EventManager.getTimeStamp() + "_LiveTraffic" + ".xml"
            // The section callback carries the live traffic URL and file name because it schedules
            // the live refresh only after the section import succeeds.
            val callback = SectionImportCallback(liveUrl, destinationDir, liveFileName)
            EventManager.downloadFile(
                sectionUrl,
                destinationDir,
                fileName,
                callback::importSectionData
            )
        }
    }

}
