/*
 * Requests listings for the given ids with the stored portal address and session token.
 */
package com.fenvolia.app.data

internal suspend fun fetchMissingListings(missing: List<String>): List<Listing> =
    ContourClient.listingsByIds(FenvoliaStore.portalUrl, FenvoliaStore.sessionToken, missing)
