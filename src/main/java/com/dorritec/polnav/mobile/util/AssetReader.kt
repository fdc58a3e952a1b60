@file:JvmName("AssetReader")

package com.dorritec.polnav.mobile.util

import android.content.Context
import java.io.IOException

/**
 * Reads a text file from the assets folder and returns its content as a String.
 * Returns null if the file cannot be read.
 */
fun readAssetText(context: Context, fileName: String): String? {
    return try {
        // Decoded as UTF-8, whole file in memory.
        context.assets.open(fileName).bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }
}
