/*
 * Fetches listings by id on IO and merges them into the store's listings; on any failure, listings
 * stay unchanged.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun hydrateRecentCoroutine(ids: List<String>) {
    try {
        val rows = withContext(Dispatchers.IO) { hydrateRecentRowsFetch(ids) }
        FenvoliaStore.listings = rememberCatalogRows(FenvoliaStore.listings, rows)
    } catch (e: Exception) {
    }
}
