package com.fenvolia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.FenvoliaStore

// Helpers that read and write the booking form's state and submit a booking request.

private fun readStart(start: MutableState<String>): String = start.value

private fun writeStart(start: MutableState<String>, s: String) {
    start.value = s
}

private fun readEnd(end: MutableState<String>): String = end.value

private fun writeEnd(end: MutableState<String>, s: String) {
    end.value = s
}

private fun readMessage(message: MutableState<String>): String = message.value

private fun writeMessage(message: MutableState<String>, s: String) {
    message.value = s
}

private fun readStep(step: MutableState<Int>): Int = step.value

private fun writeStep(step: MutableState<Int>, i: Int) {
    step.value = i
}

// Creates the booking and opens a chat with the owner; on failure shows the given error or a default message.
private fun submitBooking(
    listing: Listing,
    onChat: (String) -> Unit,
    error: String?,
    start: MutableState<String>,
    end: MutableState<String>,
    message: MutableState<String>,
) {
    // Form values are read once at submit time; a null result means failure, so a chat is never
    // opened without a booking.
    val created = FenvoliaStore.createBooking(listing.id, readStart(start), readEnd(end), readMessage(message))
    if (created != null) {
        // The conversation is keyed by owner, listing and new booking id; onChat gets the
        // conversation id.
        val cid = FenvoliaStore.openConversation(listing.ownerId, listing.id, created.id)
        onChat(cid)
    } else {
        // The caller's error wins; the fixed text shows only when it is null.
        FenvoliaStore.setSnack(error ?: "Не удалось создать заявку")
    }
}

// Slot contents of the booking form: back button, date field labels and message placeholder.
internal val bookingFormBack: @Composable RowScope.() -> Unit = { Text("Назад") }
internal val bookingFormStartLabel: @Composable () -> Unit = { Text("Дата начала") }
internal val bookingFormEndLabel: @Composable () -> Unit = { Text("Дата окончания") }
internal val bookingFormMessagePlaceholder: @Composable () -> Unit = { Text("Сообщение владельцу") }

// Label of the listing's booking button.
internal fun Listing.bookingLabel(): String = if (instantBook) "Мгновенная бронь" else "Забронировать"
