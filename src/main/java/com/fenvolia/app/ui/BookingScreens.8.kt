package com.fenvolia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.Ink
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Peach

// Экран-хаб «Сообщения»: единый список всех чатов пользователя.
@Composable
fun MessagesScreen(onOpen: (String) -> Unit) {
    // Guests get only the prompt; the chat list is never read.
    if (!FenvoliaStore.isLoggedIn()) {
        Column(Modifier.padding(24.dp)) { Text("Войдите, чтобы видеть чаты.", color = Navy) }
        return
    }
    val myChats = FenvoliaStore.myChats()
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenTitle("Сообщения")
        AskHelper(AskPreset.Messages)
        Spacer(Modifier.height(10.dp))
        // An empty list shows EmptyBox instead of the framed list.
        if (myChats.isEmpty()) {
            EmptyBox("Пока нет переписок.")
        } else {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(bottom = 88.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Border.copy(alpha = 0.8f))
            ) {
                LazyColumn {
                    // Keys are chat ids, so ids in myChats must be unique (LazyColumn rejects
                    // duplicate keys); rows keep their state when the list reorders.
                    itemsIndexed(myChats, key = { _, it -> it.id }) { idx, ch ->
                        val chLast = FenvoliaStore.messagesFor(ch.id).lastOrNull()
                        val chOther = FenvoliaStore.conversationOtherName(ch, FenvoliaStore.currentUserName())
                        // A blank listing title falls back to the listing id's first 8 characters
                        // after "…", e.g. "abcdef123456" gives "…abcdef12"; with no id either, the
                        // row reads "без объявления".
                        val chTitle = ch.listingTitle.orEmpty().ifBlank { ch.listingId?.take(8)?.let { "…$it" } ?: "без объявления" }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpen(ch.id) }
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The letter comes from listingTitle, not chTitle, so fallback titles
                            // show "?".
                            Avatar(text = (ch.listingTitle.orEmpty().ifBlank { "?" }).take(1), size = 48.dp)
                            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(chTitle, color = Navy, fontWeight = FontWeight.Bold)
                                // The name is capped at 28 characters. The last message adds " · "
                                // and at most 70 characters, plus "..." when longer; a
                                // 100-character message shows 70 and "...". A chat with no
                                // messages shows only the name.
                                Text(
                                    chOther.take(28) + (chLast?.text?.let { " · " + it.take(70) + if (it.length > 70) "..." else "" } ?: ""),
                                    color = Ink.copy(alpha = 0.64f), fontSize = 13.sp, maxLines = 2
                                )
                            }
                            Box(
                                modifier = Modifier.background(
                                    Peach.copy(alpha = 0.28f), shape = RoundedCornerShape(7.dp)
                                ).padding(7.dp)
                            ) { Text("💬", fontSize = 12.sp) }
                        }
                        // Разделитель между элементами, кроме последнего.
                        if (idx < myChats.lastIndex) Divider(modifier = Modifier.padding(horizontal = 12.dp))
                    }
                }
            }
        }
    }
}
