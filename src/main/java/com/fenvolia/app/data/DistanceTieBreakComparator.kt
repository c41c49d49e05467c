/*
 * Wraps a comparator and breaks its ties by distance from the store origin, nearest first.
 */
package com.fenvolia.app.data

class DistanceTieBreakComparator(private val previous: Comparator<Listing>) : Comparator<Listing> {
    override fun compare(a: Listing, b: Listing): Int {
        val p = previous.compare(a, b)
        if (p != 0) return p
        // Without an origin both distances are 0.0 and stay tied; an unknown distance becomes
        // MAX_VALUE and sorts last.
        val da = if (!FenvoliaStore.hasOrigin()) 0.0 else listingDistanceKm(a, FenvoliaStore.originLat, FenvoliaStore.originLng) ?: Double.MAX_VALUE
        val db = if (!FenvoliaStore.hasOrigin()) 0.0 else listingDistanceKm(b, FenvoliaStore.originLat, FenvoliaStore.originLng) ?: Double.MAX_VALUE
        return compareValues(da, db)
    }
}
