/*
 * Fetches one listing by id using the stored portal and session token.
 */
package com.fenvolia.app.data

import kotlin.collections.listOf

fun ensureListingRowsFetch(id: String): List<Listing> =
    ContourClient.listingsByIds(FenvoliaStore.portalUrl, FenvoliaStore.sessionToken, listOf(id))
