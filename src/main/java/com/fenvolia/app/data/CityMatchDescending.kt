/*
 * Sorts listings in the same city as the given listing first, ignoring case.
 */
package com.fenvolia.app.data

class CityMatchDescending(private val listing: Listing) : Comparator<Listing> {
    /**
     * Arguments are swapped so a match sorts first: if only a matches, this compares false with
     * true and returns -1.
     */
    override fun compare(a: Listing, b: Listing): Int = compareValues(
        b.city.equals(listing.city, true),
        a.city.equals(listing.city, true)
    )
}
