/*
 * Fetches listings for missing ids and merges them into FenvoliaStore.listings, swallowing any
 * failure.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun hydrateMissingListings(missing: List<String>) {
    try {
        // Only the fetch runs on Dispatchers.IO; the store update then runs on the caller's
        // context.
        val rows = withContext(Dispatchers.IO) { fetchMissingListings(missing) }
        FenvoliaStore.listings = rememberCatalogRows(FenvoliaStore.listings, rows)
    } catch (_: Exception) {
        // Allow a later hydrate to retry these ids.
        FenvoliaStore.sessionHydrateTried.removeAll(missing.toSet())
    }
}
