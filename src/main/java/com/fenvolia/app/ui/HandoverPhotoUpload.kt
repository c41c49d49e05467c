package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads one photo for a handover side and attaches its URL to the booking.
// A failure only shows a notice; the sending flag is cleared either way.
internal suspend fun handoverPhotoUpload(
    bookingId: String,
    side: String,
    jpeg: ByteArray,
    sending: MutableState<Boolean>
) {
    try {
        val url = withContext(Dispatchers.IO) { handoverPhotoUrl(jpeg) }
        // Runs only after the upload returned a URL, so nothing is attached on failure. An error
        // here also shows the upload-failure notice.
        FenvoliaStore.addHandoverPhoto(bookingId, side, url)
        FenvoliaStore.setSnack("Фото добавлено в сделку")
    } catch (_: Exception) {
        FenvoliaStore.setSnack("Не удалось загрузить фото")
    } finally {
        sending.value = false
    }
}
