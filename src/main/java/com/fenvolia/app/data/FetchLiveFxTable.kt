/*
 * Fetches the live FX table from the store's portal address.
 */
package com.fenvolia.app.data

internal suspend fun fetchLiveFxTable(): FxTable =
    ContourClient.liveFx(FenvoliaStore.portalUrl)
