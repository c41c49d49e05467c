package com.fenvolia.app.ui

import androidx.compose.runtime.MutableState
import com.fenvolia.app.data.FenvoliaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Chat screen helpers: the text and sending state accessors, the caption sender, and the
// media upload launchers. The screen composables themselves are declared elsewhere.

private fun chatScreenText(text: MutableState<String>): String {
    return text.value
}

private fun setChatText(text: MutableState<String>, s: String) {
    text.value = s
}

private fun chatScreenSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun setChatSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}

/**
 * Sends a chat message made of a caption and an optional media URL.
 * Either part may be empty, but not both.
 */
internal fun sendCaption(
    id: String,
    text: MutableState<String>,
    url: String = "",
    caption: String = chatScreenText(text).trim(),
) {
    // Nothing to send: neither a caption nor a media, so the text is left as is.
    if (caption.isBlank() && url.isBlank()) return
    // Only the default caption is trimmed; a caption passed in is sent as given.
    FenvoliaStore.sendMessage(id, caption, url)
    // The text is cleared only after sendMessage returns, so if it throws, the typed text is kept.
    setChatText(text, "")
}

/** Uploads a JPEG in the background, marking the chat as sending. */
internal fun chatSendJpeg(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    id: String, text: MutableState<String>,
    jpeg: ByteArray,
) {
    // Set before launching, so the flag is already true when the upload starts; nothing here
    // clears it.
    setChatSending(sending, true)
    scope.launch { sendChatPhoto(jpeg, id, text, sending) }
}

/** Uploads any other file, with its name and MIME type, in the background, marking the chat as sending. */
internal fun chatSendFile(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    id: String, text: MutableState<String>,
    name: String, mime: String, bytes: ByteArray,
) {
    // Same order as the JPEG path.
    setChatSending(sending, true)
    scope.launch { sendChatFile(bytes, name, mime, text, id, sending) }
}
