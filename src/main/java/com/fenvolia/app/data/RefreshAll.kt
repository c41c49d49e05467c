/*
 * Reloads store state, then the catalog, then the map catalog, each awaited in turn.
 */
package com.fenvolia.app.data

suspend fun FenvoliaStore.refreshAll() {
    pull(true)
    loadCatalog(true)
    loadMapCatalog()
}
