/*
 * Keeps one shared, mutable list of URL strings that callers add to, remove from or clear.
 */
package com.landaria.webview

object WebviewHistoryCleanHelper {
    private val urlsToCleanList = mutableListOf<String>()
    val urlsToClean: List<String>
        get() = urlsToCleanList

    fun addUrlToClean(url: String) {
        urlsToCleanList.add(url)
    }

    fun removeUrlToClean(url: String) {
        // Drops only the first equal entry, so duplicates stay.
        urlsToCleanList.remove(url)
    }

    fun clearUrlToClean() {
        urlsToCleanList.clear()
    }
}
