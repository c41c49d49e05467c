/*
 * Lists the ten values a Booking's status field can take.
 */
package com.fenvolia.app.data

enum class BookingStatus {
    Requested, Documents, Signed, Active, Unreturned,
    Completed, Cancelled, Rejected, Expired, Noshow
}
