package com.fenvolia.app.data

object FenvoliaIdTieBreakComparator {
    fun thenById(thenBy: Comparator<Listing>): Comparator<Listing> =
        object : Comparator<Listing> {
            override fun compare(a: Listing, b: Listing): Int {
                val p = thenBy.compare(a, b)
                // Ascending id as the final key keeps equal listings in a fixed order.
                return if (p != 0) p else compareValues(a.id, b.id)
            }
        }
}
