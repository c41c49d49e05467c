/*
 * Pulls store state every 2.5 seconds until the calling coroutine's scope is cancelled.
 */
package com.fenvolia.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.pollLoop() {
    while (isActive) {
        FenvoliaStore.pull()
        // Cancellation during the wait also ends the loop, since delay is cancellable.
        delay(2500)
    }
}
