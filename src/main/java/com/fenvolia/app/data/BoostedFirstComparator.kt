/*
 * Sorts listings by boosted in descending order, because comparing b against a reverses the
 * natural order.
 */
package com.fenvolia.app.data

object FenvoliaBoostedFirstComparator {
    val comparator: Comparator<Listing> = object : Comparator<Listing> {
        override fun compare(a: Listing, b: Listing): Int =
            compareValues(b.boosted, a.boosted)
    }
}
