package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads the paper scan and attaches its URL to the booking. A failure only shows
// a notice; the busy flag is cleared either way.
internal suspend fun smartDealPaperUpload(booking: Booking, jpeg: ByteArray, busy: MutableState<Boolean>) {
    try {
        // The upload runs on the IO dispatcher.
        val url = withContext(Dispatchers.IO) { smartDealPaperUrl(jpeg) }
        // Runs only once the upload returns a URL. An attach error also shows the scan notice, and
        // success shows none.
        FenvoliaStore.addSmartDealPaperScan(booking.id, url)
    } catch (_: Exception) {
        FenvoliaStore.setSnack("Не удалось загрузить скан")
    } finally {
        busy.value = false
    }
}
