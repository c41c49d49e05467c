package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Requests smart-deal recognition and then refreshes the store. On any failure the
// member sees a notice that the deal is kept; the busy flag is cleared either way.
internal suspend fun smartDealRefresh(booking: Booking, busy: MutableState<Boolean>) {
    try {
        // The request runs on the IO dispatcher.
        withContext(Dispatchers.IO) { smartDealRequest(booking) }
        // Runs back on the caller's context and only after the request succeeds. A refresh error
        // also shows the recognition notice.
        FenvoliaStore.refresh()
    } catch (_: Exception) {
        FenvoliaStore.setSnack("Распознавание недоступно. Сделка сохранена.")
    } finally {
        busy.value = false
    }
}
