/*
 * Requests one 200-row map page from offset zero, with city scope fixed to "all" and "spread"
 * sorting; origin coordinates are sent only when an origin is set.
 */
package com.fenvolia.app.data

internal suspend fun loadMapPage(url: String): CatalogPage =
    ContourClient.searchCatalog(
        url,
        FenvoliaStore.sessionToken,
        FenvoliaStore.query,
        FenvoliaStore.category,
        FenvoliaStore.city,
        "all",
        200,
        0,
        if (FenvoliaStore.hasOrigin()) FenvoliaStore.originLat else null,
        if (FenvoliaStore.hasOrigin()) FenvoliaStore.originLng else null,
        "spread",
    )
