/*
 * Sends logout on the IO dispatcher, then calls FenvoliaStore.pull.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutSuspend(url: String, token: String) {
    withContext(Dispatchers.IO) {
        // Errors are discarded so the pull still runs.
        runCatching {
            ContourClient.logout(url, token)
        }
    }
    FenvoliaStore.pull(true)
}
