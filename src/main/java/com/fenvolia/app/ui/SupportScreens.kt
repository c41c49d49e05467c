/*
 * Renders the support, admin, public profile and review screens, and each one reads FenvoliaStore
 * directly every time it composes. Every user action calls a store method such as replyTicket,
 * createTicket, setKyc, setListingStatus, blockUser or addReview, and draws nothing itself.
 * Navigation goes back out through the onBack, onOpenListing and onOpenChat callbacks, sometimes
 * only when the store call reports success. Text typed inside a list item is held in remember
 * state keyed by that item's id, so each ticket or listing keeps its own draft. The admin screen
 * passes its coroutine scope down so AI moderation hints run off the main thread.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.AiClient
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.KycStatus
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.Review
import com.fenvolia.app.data.Ticket
import com.fenvolia.app.data.avatarUrl
import com.fenvolia.app.data.label
import com.fenvolia.app.data.money
import com.fenvolia.app.data.ticketStatusLabel
import com.fenvolia.app.ui.theme.Amber
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.Teal
import com.fenvolia.app.ui.theme.TealDark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A white rounded card, as the other screens draw their blocks. */
@Composable
private fun SupportCard(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(top = 8.dp), shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Border)) {
        // The content goes inside a Column, so callers can emit several Texts in a row and they
        // stack with 4dp gaps.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 16.dp), color = Navy, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
}

/** Topic, number, category and status (statuses without a label show none). */
@Composable
private fun TicketHead(t: Ticket) {
    Text(t.topic, color = Navy, fontWeight = FontWeight.SemiBold)
    // The "#id" part is never blank, but a blank category or a status with no label is dropped, so
    // id 7 with category "" and an unlabeled status shows just "#7".
    Text(listOf("#${t.id}", t.category, ticketStatusLabel(t.status)).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 12.sp)
}

@Composable
fun SupportScreen(onDemo: () -> Unit, onNewTicket: () -> Unit) {
    // A null user means nobody is signed in, and the sign-in branch below handles that case.
    val me = FenvoliaStore.currentUser
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        ScreenTitle("Поддержка", "Обращения в команду FENVOLIA")
        if (me == null) {
            EmptyBox("Войдите, чтобы написать в поддержку.")
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Войти", onClick = onDemo)
            // Ends the Column content early, so guests see only the sign-in prompt and not the
            // tickets or the helper.
            return@Column
        }
        PrimaryButton("Новое обращение", onClick = onNewTicket)
        val tickets = FenvoliaStore.myTickets()
        if (tickets.isEmpty()) { Spacer(Modifier.height(8.dp)); EmptyBox("Обращений пока нет.") }
        // The remember call inside this loop is positional, and keying it by t.id resets the draft
        // when a different ticket lands in this slot.
        tickets.forEach { t ->
            var reply by remember(t.id) { mutableStateOf("") }
            FadeUp {
                SupportCard {
                    TicketHead(t)
                    Text(t.text, color = Navy.copy(alpha = 0.8f), fontSize = 13.sp)
                    // Authors the store cannot resolve are labelled "Поддержка". The current
                    // user's own replies are drawn in Navy and everyone else's in TealDark.
                    t.replies.forEach { r ->
                        Text("${FenvoliaStore.person(r.authorId)?.firstName ?: "Поддержка"}: ${r.text}", color = if (r.authorId == me.id) Navy else TealDark, fontSize = 13.sp)
                    }
                    OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth(), label = { Text("Ваш ответ") })
                    // The draft is cleared only when replyTicket returns true, so a rejected reply
                    // keeps the typed text. The button stays disabled while the draft is blank.
                    TextButton({ if (FenvoliaStore.replyTicket(t.id, reply)) reply = "" }, enabled = reply.isNotBlank()) { Text("Ответить", color = TealDark) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        AskHelper(AskPreset.Support)
        Spacer(Modifier.height(88.dp))
    }
}

/**
 * The first entry is the category that is preselected on a new ticket.
 */
private val ticketCategories = listOf("Бронирование", "Сделка", "Аккаунт", "Другое")

@Composable
fun NewTicketScreen(onBack: () -> Unit) {
    var topic by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(ticketCategories.first()) }
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        TextButton(onBack) { Text("Назад") }
        ScreenTitle("Новое обращение")
        OutlinedTextField(topic, { topic = it }, Modifier.fillMaxWidth(), label = { Text("Тема") }, singleLine = true)
        Row(Modifier.padding(vertical = 10.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ticketCategories.forEach { c -> FenvoliaChip(c, category == c) { category = c } }
        }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(140.dp), label = { Text("Опишите вопрос") })
        Spacer(Modifier.height(12.dp))
        // Topic and text are trimmed before sending, and the screen closes only on a non-null
        // result; otherwise the inputs stay for another try.
        PrimaryButton("Отправить") { if (FenvoliaStore.createTicket(topic.trim(), category, text.trim()) != null) onBack() }
        Spacer(Modifier.height(88.dp))
    }
}

/**
 * Each pair maps a stored status code to the button that sets it. The loop below hides the pair
 * for the current status, so an "in_progress" ticket offers only "Открыть" and "Закрыть".
 */
private val ticketActions = listOf("open" to "Открыть", "in_progress" to "В работу", "resolved" to "Закрыть")

@Composable
fun AdminScreen(onBack: () -> Unit) {
    val me = FenvoliaStore.currentUser
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        TextButton(onBack) { Text("Назад") }
        ScreenTitle("Админ-панель", "KYC, модерация и обращения")
        // This covers both a signed-out viewer and a non-admin. Past this point me is known to be
        // non-null, which lets ModerationItem receive me.id.
        if (me?.isAdmin != true) { EmptyBox("Раздел только для администраторов."); return@Column }
        SectionTitle("Заявки KYC")
        // Scans every known user, not just the admin's contacts, for a pending KYC status.
        val pending = FenvoliaStore.users.filter { it.kyc == KycStatus.Pending }
        if (pending.isEmpty()) { Spacer(Modifier.height(8.dp)); EmptyBox("Заявок нет.") }
        pending.forEach { u ->
            SupportCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(avatarUrl(u), 40.dp)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(u.name, color = Navy, fontWeight = FontWeight.SemiBold)
                        Text(listOf(u.city, u.phone).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 12.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Verifying or rejecting only writes the new status through setKyc; the list
                    // is rebuilt from the store when it recomposes.
                    GhostButton("Подтвердить") { FenvoliaStore.setKyc(u.id, KycStatus.Verified) }
                    TextButton({ FenvoliaStore.setKyc(u.id, KycStatus.Rejected) }) { Text("Отклонить", color = Rose) }
                }
            }
        }
        SectionTitle("Объявления на модерации")
        // Only listings whose status string is exactly "moderation" are queued here.
        val queue = FenvoliaStore.listings.filter { it.status == "moderation" }
        if (queue.isEmpty()) { Spacer(Modifier.height(8.dp)); EmptyBox("Очередь пуста.") }
        // The scope comes from rememberCoroutineScope, so hint requests still running are
        // cancelled when this screen leaves composition.
        queue.forEach { l -> ModerationItem(l, me.id, scope) }
        SectionTitle("Обращения")
        val tickets = FenvoliaStore.myTickets()
        if (tickets.isEmpty()) { Spacer(Modifier.height(8.dp)); EmptyBox("Обращений нет.") }
        tickets.forEach { t ->
            SupportCard {
                TicketHead(t)
                // Falls back to the raw userId when the store has no person for it.
                Text("${FenvoliaStore.person(t.userId)?.name ?: t.userId}: ${t.text}", color = Navy.copy(alpha = 0.8f), fontSize = 13.sp)
                Row {
                    ticketActions.filter { it.first != t.status }.forEach { (status, label) ->
                        TextButton({ FenvoliaStore.setTicketStatus(t.id, status) }) { Text(label, color = TealDark) }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        AskHelper(AskPreset.Admin)
        Spacer(Modifier.height(88.dp))
    }
}

/** One listing in the moderation queue: approve, or reject with a note; AI moderation only hints. */
@Composable
private fun ModerationItem(l: Listing, adminId: String, scope: kotlinx.coroutines.CoroutineScope) {
    // Both the rejection note and the AI hint are kept per listing id, so hints don't carry over
    // between queue items.
    var note by remember(l.id) { mutableStateOf("") }
    var hint by remember(l.id) { mutableStateOf<String?>(null) }
    SupportCard {
        Text(l.title, color = Navy, fontWeight = FontWeight.SemiBold)
        Text("${money(l.pricePerDay, l.currency)} / день · ${l.city} · ${FenvoliaStore.person(l.ownerId)?.name ?: l.ownerId}", color = Muted, fontSize = 12.sp)
        hint?.let { Text(it, color = Teal, fontSize = 12.sp) }
        TextButton({
            // The waiting text is set before the coroutine starts, so it shows for the whole
            // request.
            hint = "AI проверяет…"
            scope.launch {
                // The result always starts with "AI: ", and the rest follows these cases. It reads
                // "замечаний нет" only when the verdict is "approve" and there are no issues.
                // Otherwise it shows the issues joined by "; ", or "нужна проверка" if there are
                // none. So a "reject" verdict with no issues gives "AI: нужна проверка". Any
                // exception replaces the hint with its message.
                hint = try {
                    // The network call runs on Dispatchers.IO. Its raw result goes through
                    // AiClient.resultOf before "issues" and "verdict" are read from it.
                    val r = AiClient.resultOf(withContext(Dispatchers.IO) { AiClient.moderate(adminId, l.id) })
                    val issues = AiClient.stringList(r, "issues")
                    "AI: " + if (AiClient.clean(r, "verdict") == "approve" && issues.isEmpty()) "замечаний нет" else issues.joinToString("; ").ifBlank { "нужна проверка" }
                } catch (e: Exception) { "AI недоступен: ${e.message}" }
            }
        }) { Text("Подсказка AI", color = TealDark) }
        OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = { Text("Замечание владельцу") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton("Одобрить") { FenvoliaStore.setListingStatus(l.id, "active") }
            // Rejection sends the trimmed note, and an empty note does not block it.
            TextButton({ FenvoliaStore.setListingStatus(l.id, "rejected", note.trim()) }) { Text("Отклонить", color = Rose) }
        }
    }
}

/** Reviews about a person: on them as a renter, or on their listings. */
private fun reviewsAbout(userId: String): List<Review> = FenvoliaStore.reviews.filter {
    // A review counts if it targets the user directly, or if it is not a "renter" review and its
    // listing belongs to the user. A "renter" review on the user's listing counts only through
    // targetUserId. A missing listing never matches.
    it.targetUserId == userId || (it.kind != "renter" && it.listingId?.let { id -> FenvoliaStore.listing(id)?.ownerId } == userId)
}

@Composable
fun UserProfileScreen(userId: String, onBack: () -> Unit, onOpenListing: (String) -> Unit, onOpenChat: (String) -> Unit) {
    val user = FenvoliaStore.person(userId)
    val myId = FenvoliaStore.userId
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        TextButton(onBack) { Text("Назад") }
        // An unknown id shows only the back button and this notice.
        if (user == null) { EmptyBox("Пользователь не найден."); return@Column }
        FadeUp {
            SupportCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(avatarUrl(user), 64.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(user.name, color = Navy, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Text(listOf(user.city, user.kyc.label()).filter { it.isNotBlank() }.joinToString(" · "), color = Muted, fontSize = 13.sp)
                    }
                }
                if (user.bio.isNotBlank()) InfoLine(user.bio)
                Text("★ ${user.renterRating} как арендатор · ★ ${user.landlordRating} как арендодатель", color = Teal, fontSize = 13.sp)
                InfoLine("Объявлений: ${user.listingsCount} · аренд: ${user.rentalsCount} · отзывов: ${user.reviewsCount}")
            }
        }
        // Messaging and blocking appear only for a signed-in viewer who is looking at someone
        // else's profile.
        if (myId != null && myId != user.id) {
            Spacer(Modifier.height(12.dp))
            // openConversation returns the conversation id, and that id is handed to the chat
            // callback.
            PrimaryButton("Написать") { onOpenChat(FenvoliaStore.openConversation(user.id)) }
            Spacer(Modifier.height(8.dp))
            // Once the user is blocked the button turns into a static label, and this screen
            // offers no way to unblock.
            if (user.id in FenvoliaStore.blockedUsers) Text("Пользователь заблокирован", color = Rose, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            else GhostButton("Заблокировать") { FenvoliaStore.blockUser(user.id) }
        }
        // Only "active" listings are shown, and the whole section is hidden when there are none.
        val active = FenvoliaStore.listings.filter { it.ownerId == user.id && it.status == "active" }
        if (active.isNotEmpty()) {
            SectionTitle("Объявления")
            Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                active.forEach { l -> MiniListingCard(l) { onOpenListing(l.id) } }
            }
        }
        SectionTitle("Отзывы")
        val reviews = reviewsAbout(user.id)
        if (reviews.isEmpty()) { Spacer(Modifier.height(8.dp)); EmptyBox("Отзывов пока нет.") }
        reviews.forEach { rv ->
            SupportCard {
                // Shows one ★ per rating point, so a rating of 3 gives "★★★". An unknown author
                // shows as "Гость".
                Text("${FenvoliaStore.person(rv.authorId)?.name ?: "Гость"} · ${"★".repeat(rv.rating)}", color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The listing title link appears only when the review has a listingId and the
                // store still finds that listing.
                rv.listingId?.let { FenvoliaStore.listing(it) }?.let { Text(it.title, Modifier.clickable { onOpenListing(it.id) }, color = Teal, fontSize = 12.sp) }
                Text(rv.text, color = Navy.copy(alpha = 0.8f), fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(88.dp))
    }
}

@Composable
fun ReviewScreen(bookingId: String, onBack: () -> Unit) {
    val booking = FenvoliaStore.bookings.firstOrNull { it.id == bookingId }
    // Decides whether the screen rates the renter or reviews the listing. A booking that is not
    // found gives no subtitle below.
    val asOwner = booking?.ownerId == FenvoliaStore.userId
    // The rating starts at 5. Tapping star n sets it to n and fills stars 1 through n, so tapping
    // the third star gives ★★★☆☆.
    var rating by remember { mutableStateOf(5) }
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        TextButton(onBack) { Text("Назад") }
        // An owner sees the renter's name as the subtitle. A renter sees the listing title from
        // listingOrStub.
        ScreenTitle(
            if (asOwner) "Оценить арендатора" else "Отзыв",
            booking?.let { b -> if (asOwner) FenvoliaStore.person(b.renterId)?.name else FenvoliaStore.listingOrStub(b.listingId).title },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (1..5).forEach { n ->
                Text(if (n <= rating) "★" else "☆", Modifier.clickable { rating = n }.padding(4.dp), color = if (n <= rating) Amber else Muted, fontSize = 32.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().height(140.dp), label = { Text("Как прошла аренда?") })
        Spacer(Modifier.height(12.dp))
        // The screen closes only when addReview returns true; otherwise the rating and the trimmed
        // text stay for another attempt.
        PrimaryButton("Отправить отзыв") { if (FenvoliaStore.addReview(bookingId, rating, text.trim())) onBack() }
        Spacer(Modifier.height(88.dp))
    }
}
