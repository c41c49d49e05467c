/*
 * Discovers the live portal for the given URL on IO, persists it if changed, then always forces a
 * pull.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun connectPortalCoroutine(clean: String) {
    val live = withContext(Dispatchers.IO) { connectPortalLiveDiscovery(clean) }
    if (live != FenvoliaStore.portalUrl) {
        FenvoliaStore.portalUrl = live
        FenvoliaStore.prefs().edit().putString("portalUrl", live).apply()
    }
    FenvoliaStore.pull(true)
}
