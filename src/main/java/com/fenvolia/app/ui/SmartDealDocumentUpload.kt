package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads the document photo and adds it to the smart deal's pages. A failure only shows
// a notice; the busy flag is cleared either way.
internal suspend fun attachSmartDealDocument(booking: Booking, jpeg: ByteArray, busy: MutableState<Boolean>) {
    try {
        val url = withContext(Dispatchers.IO) { smartDealPaperUrl(jpeg) }
        FenvoliaStore.addSmartDealPhoto(booking.id, url)
    } catch (_: Exception) {
        FenvoliaStore.setSnack("Не удалось загрузить документ")
    } finally {
        busy.value = false
    }
}
