/*
 * Wraps a comparator so ties are broken by reviewsCount, most reviews first, because b is compared
 * against a.
 */
package com.fenvolia.app.data

object FenvoliaReviewsDescComparator {
    fun by(previous: Comparator<Listing>): Comparator<Listing> =
        object : Comparator<Listing> {
            override fun compare(a: Listing, b: Listing): Int {
                val p = previous.compare(a, b)
                return if (p != 0) p else compareValues(b.reviewsCount, a.reviewsCount)
            }
        }
}
