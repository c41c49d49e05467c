package com.fenvolia.app.ui

import com.fenvolia.app.data.Booking

/** Click handler that opens the given booking by its id. */
internal fun BookingOpenAction(booking: Booking, onOpen: (String) -> Unit): () -> Unit = {
    onOpen(booking.id)
}
