/*
 * Wraps a comparator so ties fall back to ascending id; only listings with equal ids remain tied.
 */
package com.fenvolia.app.data

object FenvoliaIdTieBreakComparator {
    fun thenById(previous: Comparator<Listing>): Comparator<Listing> =
        object : Comparator<Listing> {
            override fun compare(a: Listing, b: Listing): Int {
                val p = previous.compare(a, b)
                return if (p != 0) p else compareValues(a.id, b.id)
            }
        }
}
