/*
 * Holds an in-memory list of keyword tokens, which loadTokens fills from the bundled
 * SmartPOISearchToken.json asset, and answers lookups against that list. Input is upper-cased with
 * Locale.ROOT and compared exactly, so only keywords stored in upper case can match. queryPoiChain
 * checks hasKeyword, asks findType which token type applies, then copies the matching category or
 * chain ids into a native IntPointer of distinct values.
 */
package com.dorritec.polnav.mobile.util

import android.content.Context
import com.google.gson.Gson
import com.googlecode.javacpp.IntPointer
import java.util.Locale
import com.google.gson.annotations.SerializedName as JsonKey
import org.json.JSONObject
import timber.log.Timber

object SmartPOISearch {
    private const val TAG = "SmartPOISearch"
    /**
     * Type 1 tokens supply categories and type 0 tokens supply chainIds; either list may be null.
     */
    data class SmartPoiData(
        @JsonKey("type") val type: Int,
        @JsonKey("keyword") val keyword: String,
        @JsonKey("chainIds") val chainIds: ArrayList<Int>?,
        @JsonKey("categories") val categories: ArrayList<String>?,
    )

    init {
        Timber.tag(TAG).d("init:")
    }

    fun hasKeyword(input: String) : Boolean {
        if(input.isNullOrEmpty()) return false
        val text = input.uppercase(Locale.ROOT)
        val anyMatch = tokens.find { it.keyword == text }
        Timber.tag(TAG).d("$text:anyMatch:$anyMatch")
        return anyMatch != null
    }

    var tokens: ArrayList<SmartPoiData> = ArrayList<SmartPoiData>()

    fun loadTokens(context: Context) {
        val jsonString = readAssetText(context, "SmartPOISearchToken.json")
        jsonString?.apply {
            val json = JSONObject(this)
            val myArray = json.optJSONArray("Tokens")
            if(null != myArray) {
                for (i in 0 until myArray.length()) {
                    val obj = myArray.get(i)
                    // Each element is re-serialized and mapped by Gson; tokens is not cleared
                    // first, so a second call adds every entry again.
                    tokens.add(Gson().fromJson(obj.toString(), SmartPoiData::class.java))
                }
                Timber.tag(TAG).i("initSmartPOi: ${tokens.size}")
            }
        }
    }

    fun queryPoiChain(input: String) : IntPointer {
        val idList = ArrayList<Int>()
        // This check must come before findType, which throws when no token has the keyword; with
        // no match the result is an unallocated IntPointer.
        if (!hasKeyword(input)) return IntPointer()
        var text = input.uppercase(Locale.ROOT)
        var type = findType(input)
        for(token in tokens) {
            if(type == 1) {
                if (token.keyword == text && token.type == 1) {
                    val categories = token.categories
                    if (categories != null) {
                        for(category in categories) {
                            Timber.tag(TAG).d("queryPoiChain: add category: $category")
                            // Integer.decode accepts decimal or 0x and # hex text; a non-numeric
                            // category throws NumberFormatException.
                            idList.add(Integer.decode(category))
                        }
                    }
                }
            } else {
                if (token.keyword == text && token.type == 0) {
                    val chainIds = token.chainIds
                    if (chainIds != null) {
                        for (chainId in chainIds) {
                            Timber.tag(TAG).d("queryPoiChain: add poi chain:$chainId")
                            idList.add(chainId)
                        }
                    }
                }
            }
        }
        // Example: tokens KFC→[5,7] and KFC→[7,9] build idList [5,7,7,9], so the pointer holds 3
        // ints: 5, 7, 9.
        val ret = IntPointer(idList.distinct().size)
        Timber.tag(TAG).d("queryPoiChain: found:${idList.distinct().size} id")
        idList.distinct().forEachIndexed { index, value ->
            ret.put(index, value) // Set the value at the specified index
        }

        return ret
    }

    fun findType(input: String) : Int {
        var text = input.uppercase(Locale.ROOT)
        // Scanning in reverse lets the last token with this keyword decide the type.
        for(token in tokens.asReversed()) {
            if (token.keyword == text) return token.type
        }
        throw NoSuchElementException("List contains no element matching the predicate.")
    }
}
