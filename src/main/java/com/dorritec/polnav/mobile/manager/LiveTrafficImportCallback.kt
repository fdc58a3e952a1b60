/*
 * Passes a downloaded live traffic XML to the navigation engine's level update and then deletes
 * the file. A malformed file returns before the update and stays on disk. The result is only
 * logged and sets no EventManager flag.
 */
package com.dorritec.polnav.mobile.manager

import com.googlecode.javacpp.WCharPointer

import java.io.File

import timber.log.Timber

object LiveTrafficImportCallback {
    @JvmStatic
    fun importLiveTrafficData(fileNamePtr: WCharPointer) {
        val fileName = fileNamePtr.string

        if (!EventManager.isXmlWellFormedFromFile(fileName)) {
            return
        }

        Timber.tag("Traffic2.0")
            .d("EventManager:setupDownload: _LiveTraffic isXmlWellFormed")

        if (fileName.isNotEmpty()) {
            val isSuccess = EventManager.naviSession.naviEngine.UpdateTaiwanHighwayLevelData(fileNamePtr)
            Timber.tag("Traffic2.0")
                .d("EventManager:setupDownload: UpdateTaiwanHighwayLevelData $isSuccess")
            val file = File(fileName)
            if (file.exists() && file.isFile) {
                file.delete()
            }
        }
    }
}
