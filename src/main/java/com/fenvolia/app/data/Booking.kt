/*
 * Holds one booking between a renter and an owner: dates and times as text, with times defaulting
 * to 10:00 and 18:00, an integer total, a status and signature flags.
 */
package com.fenvolia.app.data

data class Booking(
    val id: String,
    val listingId: String,
    val renterId: String,
    val ownerId: String,
    val startDate: String,
    val endDate: String,
    val total: Int,
    val status: BookingStatus,
    val message: String = "",
    val signedByOwner: Boolean = false,
    val signedByRenter: Boolean = false,
    val startTime: String = "10:00",
    val endTime: String = "18:00",
    val proposedStartDate: String = "",
    val proposedEndDate: String = "",
)
