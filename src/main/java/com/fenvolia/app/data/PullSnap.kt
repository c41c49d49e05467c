/*
 * Fetches a snapshot with the session token; force sends revision 0 instead of lastRevision.
 */
package com.fenvolia.app.data

internal suspend fun pullSnap(url: String, force: Boolean): ContourSnapshot? =
    ContourClient.get(
        url,
        if (force) 0 else FenvoliaStore.lastRevision,
        FenvoliaStore.sessionToken,
    )
