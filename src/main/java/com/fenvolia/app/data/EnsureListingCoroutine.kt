package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ensureListingCoroutine(id: String) {
    // Only Exception subclasses are caught; on failure listings stay unchanged.
    try {
        val rows = withContext(Dispatchers.IO) { ensureListingRowsFetch(id) }
        FenvoliaStore.listings = rememberCatalogRows(FenvoliaStore.listings, rows)
    } catch (e: Exception) {
        // Forget the attempt so the listing can be fetched again later.
        FenvoliaStore.sessionHydrateTried.remove(id)
    }
}
