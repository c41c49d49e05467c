/*
 * Fetches the listings for the given ids using the stored portal and token.
 */
package com.fenvolia.app.data

fun hydrateRecentRowsFetch(ids: List<String>): List<Listing> =
    ContourClient.listingsByIds(FenvoliaStore.portalUrl, FenvoliaStore.sessionToken, ids)
