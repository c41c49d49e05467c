/*
 * Wraps a comparator and breaks its ties by review count, highest first.
 */
package com.fenvolia.app.data

class ThenByReviewsDescending(private val previous: Comparator<Listing>) : Comparator<Listing> {
    override fun compare(a: Listing, b: Listing): Int {
        val byPrevious = previous.compare(a, b)
        // Arguments are swapped for descending order: on a tie, 12 reviews sorts before 3.
        return if (byPrevious != 0) byPrevious else compareValues(b.reviewsCount, a.reviewsCount)
    }
}
