/*
 * Imports a downloaded CCTV XML file, whose path arrives as a native wide-char pointer, into the
 * navigation engine. A file that fails the well-formed check returns early and stays on disk.
 * Otherwise the import result goes into EventManager.flags[1] and the file is deleted.
 */
package com.dorritec.polnav.mobile.manager

import com.googlecode.javacpp.WCharPointer

import java.io.File

import timber.log.Timber

object CctvImportCallback {
    @JvmStatic
    fun importCctvData(fileNamePtr: WCharPointer) {
        val fileName = fileNamePtr.string

        if (!EventManager.isXmlWellFormedFromFile(fileName)) {
            return
        }

        Timber.tag("Traffic2.0")
            .d("EventManager:setupDownload: _CCTV isXmlWellFormed")

        val isSuccess = EventManager.naviSession.naviEngine.ImportTaiwanHighwayCCTVData(fileNamePtr)

        Timber.tag("Traffic2.0")
            .d("EventManager:setupDownload: ImportTaiwanHighwayCCTVData $isSuccess")

        // flags[1] is the marker DownloadCheckTask reads to stop requesting CCTV data.
        EventManager.flags[1] = isSuccess

        val file = File(fileName)
        if (file.exists() && file.isFile) {
            file.delete()
        }
    }
}
