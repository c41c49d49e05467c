/*
 * Resolves the portal off the main thread, stores a changed one, then reloads catalog, map and
 * recent data.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun attachCoroutine() {
    val live = withContext(Dispatchers.IO) { attachLiveDiscovery() }
    if (live != FenvoliaStore.portalUrl) {
        FenvoliaStore.portalUrl = live
        FenvoliaStore.prefs().edit().putString("portalUrl", live).apply()
        // The revision is reset before the forced pull because it belonged to the previous portal.
        FenvoliaStore.lastRevision = 0
        FenvoliaStore.pull(true)
    }
    FenvoliaStore.loadCatalogSuspend(true)
    FenvoliaStore.loadMapCatalog()
    FenvoliaStore.hydrateRecent()
}
