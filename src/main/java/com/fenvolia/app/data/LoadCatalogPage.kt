/*
 * Fetches one 48-row catalog page at the given offset, using the store's current search filters.
 */
package com.fenvolia.app.data

internal suspend fun loadCatalogPage(url: String, offset: Int): CatalogPage {
    // When an origin is set, its coordinates are sent and results sort by distance; otherwise both
    // coordinates are null and results sort by newest.
    return ContourClient.searchCatalog(
        url,
        FenvoliaStore.sessionToken,
        FenvoliaStore.query,
        FenvoliaStore.category,
        FenvoliaStore.city,
        FenvoliaStore.cityScope,
        48,
        offset,
        if (FenvoliaStore.hasOrigin()) FenvoliaStore.originLat else null,
        if (FenvoliaStore.hasOrigin()) FenvoliaStore.originLng else null,
        if (FenvoliaStore.hasOrigin()) "distance" else "newest",
    )
}
