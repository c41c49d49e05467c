package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.ContourClient
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads a chat attachment and sends its URL as a chat message.
internal suspend fun sendChatFile(
    bytes: ByteArray,
    name: String,
    mime: String,
    text: MutableState<String>,
    id: String,
    sending: MutableState<Boolean>,
) {
    try {
        val url = withContext(Dispatchers.IO) {
            ContourClient.uploadChatFile(FenvoliaStore.portalUrl, bytes, name, mime, FenvoliaStore.sessionToken)
        }
        // Keep any typed caption alongside the attachment; fall back to the filename.
        val caption = text.value.trim()
        // The caption is trimmed first, so whitespace-only text counts as blank and the filename
        // is sent instead, e.g. "   " → "report.pdf".
        sendCaption(id, text, url, caption.ifBlank { name })
        FenvoliaStore.snack = "Файл в чате"
    } catch (_: Exception) {
        FenvoliaStore.snack = "Не удалось отправить файл"
    } finally {
        // Clears the sending flag whether the upload succeeds or throws.
        sending.value = false
    }
}
