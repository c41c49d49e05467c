/*
 * Holds one rated review whose kind defaults to "listing"; its listing, booking, target user and
 * reply links are all optional.
 */
package com.fenvolia.app.data

data class Review(
    val id: String,
    val authorId: String,
    val listingId: String? = null,
    val bookingId: String? = null,
    val rating: Int,
    val text: String,
    val date: String,
    val kind: String = "listing",
    val targetUserId: String? = null,
    val reply: ReviewReply? = null
)
