/*
 * Imports a downloaded section XML into the navigation engine, records the result in
 * EventManager.flags[2] and deletes the file. On success it also starts the live traffic refresh
 * on tickTimer. The constructor's directory and fileName describe the live traffic target; the
 * section file itself arrives through the pointer.
 */
package com.dorritec.polnav.mobile.manager

import com.googlecode.javacpp.WCharPointer

import java.io.File
import java.net.URL

import timber.log.Timber

class SectionImportCallback(
    private val url: URL,
    private val directory: String,
    private val fileName: String
) {

    fun importSectionData(fileNamePtr: WCharPointer) {
        // This local name shadows the property; this.fileName below is the live traffic name.
        val fileName = fileNamePtr.string

        if (!EventManager.isXmlWellFormedFromFile(fileName)) {
            return
        }

        Timber.tag("Traffic2.0")
            .d("EventManager:setupDownload: _Section isXmlWellFormed")

        val isSuccess = EventManager.naviSession.naviEngine.ImportTaiwanHighwaySectionData(fileNamePtr)

        Timber.tag("Traffic2.0")
            .d("EventManager:setupDownload: ImportTaiwanHighwaySectionData $isSuccess")

        EventManager.flags[2] = isSuccess

        val file = File(fileName)
        if (file.exists() && file.isFile) {
            file.delete()
        }

        if (EventManager.flags[2]) {
            // The task runs at once and then every 300,000 ms, which is five minutes. Each
            // successful call schedules another refresh task.
            EventManager.tickTimer.schedule(
                LiveTrafficRefreshTask(url, directory, this.fileName),
                0,
                300_000L
            )
        }
    }

}
