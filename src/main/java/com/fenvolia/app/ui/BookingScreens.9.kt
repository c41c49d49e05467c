package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Teal
import kotlinx.coroutines.launch

// The ChatScreen composable shows one conversation with its messages, media buttons and a message field.
@Composable
fun ChatScreen(id: String, onBack: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Sends the typed text, optionally with an attachment, and clears the field.
    fun sendCaption(attachmentUrl: String? = null, attachmentName: String? = null) {
        FenvoliaStore.sendMessage(id, text.trim(), attachmentUrl, attachmentName)
        text = ""
    }

    val conv = FenvoliaStore.conversations.firstOrNull { it.id == id }
    // Re-runs when the chat id changes or when the listing id first becomes known after the
    // conversation loads.
    LaunchedEffect(id, conv?.listingId) {
        FenvoliaStore.markRead(id)
        conv?.listingId?.let { FenvoliaStore.ensureListing(it) }
    }
    // Set up before the null check below, so it is created on every composition whether or not the
    // conversation exists.
    val media = rememberPhoneMedia(false, { jpeg ->
        scope.launch {
            // While true, the send button and media buttons are disabled; the finally block
            // re-enables them even if the upload throws.
            sending = true
            try {
                // The upload result becomes the attachment URL, and whatever text is in the field
                // when the upload finishes goes with it as the caption.
                sendCaption(FenvoliaStore.uploadChatPhoto(id, jpeg))
            } finally {
                sending = false
            }
        }
    }, { name, mime, bytes ->
        scope.launch {
            sending = true
            try {
                sendCaption(FenvoliaStore.uploadChatFile(id, name, mime, bytes), name)
            } finally {
                sending = false
            }
        }
    })
    if (conv == null) { Text("Чат не найден"); return }
    // The first participant who is not the current user; null leaves the title as the generic
    // fallback.
    val otherId = conv.participantIds.firstOrNull { it != FenvoliaStore.userId }
    val other = otherId?.let { FenvoliaStore.person(it) }
    val thread = FenvoliaStore.thread(id)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
        TextButton(onClick = onBack) { BackLabel() }
        Text(other?.name ?: "Чат", color = Navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // A blank listing id is treated the same as no listing.
        conv.listingId?.takeIf { it.isNotBlank() }?.let {
            val listing = FenvoliaStore.listingOrStub(it)
            Text(listing.title, color = Teal, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(thread, key = { it.id }) { m ->
                ChatBubble(m)
            }
        }
        PhoneMediaButtons(media, !sending, true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Сообщение") }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            Button(onClick = {
                if (text.isNotBlank()) {
                    sendCaption()
                }
            }, enabled = !sending, shape = CircleShape, colors = ButtonDefaults.buttonColors(Teal)) {
                SendIcon()
            }
        }
    }
}
