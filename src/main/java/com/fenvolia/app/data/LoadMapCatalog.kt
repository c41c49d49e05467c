/*
 * Loads map listings and merges them into the catalog cache; if the fetch fails, it falls back to
 * local filtered listings.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMapCatalog() {
    val url = FenvoliaStore.portalUrl
    try {
        val page = withContext(Dispatchers.IO) { loadMapPage(url) }
        FenvoliaStore.listings = rememberCatalogRows(FenvoliaStore.listings, page.listings)
        FenvoliaStore.mapListings = page.listings
    } catch (_: Exception) {
        // The fallback runs only when no map rows exist yet, so rows from an earlier successful
        // load are kept.
        if (FenvoliaStore.mapListings.isEmpty()) {
            FenvoliaStore.mapListings = FenvoliaStore.filteredListings().take(80)
        }
    }
}
