/*
 * Uploads a photo on the IO dispatcher, posts the returned URL to the chat through sendCaption,
 * and reports the outcome in the store's snack message.
 */
package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.ContourClient
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads a JPEG photo to the portal and sends its URL as a chat message.
internal suspend fun sendChatPhoto(
    jpeg: ByteArray,
    id: String,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        val url = withContext(Dispatchers.IO) {
            ContourClient.uploadPhoto(FenvoliaStore.portalUrl, jpeg, FenvoliaStore.sessionToken)
        }
        sendCaption(id, text, url)
        FenvoliaStore.snack = "Фото в чате"
    } catch (_: Exception) {
        FenvoliaStore.snack = "Не удалось отправить фото"
    } finally {
        // sending is cleared whether the upload or the send failed or succeeded.
        sending.value = false
    }
}
