/*
 * Loads a downloaded CMS live file through CmsLoader only while traffic is enabled. The file is
 * then deleted in both cases, so each timestamped download is removed after handling.
 */
package com.dorritec.polnav.mobile.manager

import com.googlecode.javacpp.WCharPointer
import com.dorritec.polnav.mobile.event.CmsLoader

import java.io.File

object CmsLiveFileCallback {
    @JvmStatic
    fun handleCmsLiveFile(liveFileNamePtr: WCharPointer) {
        if (EventManager.isTrafficEnabled()) {
            CmsLoader.loadFile(liveFileNamePtr.string)
        }

        val file = File(liveFileNamePtr.string)
        if (file.exists() && file.isFile) {
            file.delete()
        }
    }
}
