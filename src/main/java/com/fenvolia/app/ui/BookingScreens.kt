/*
 * Builds the booking and messaging screens on top of the shared FenvoliaStore object. The
 * composables read bookings, deals, conversations and the signed-in user from the store while
 * composing, and hand each button press back to a store method, so the UI redraws from store state
 * rather than from local copies. BookingsScreen lists deals, and a tapped card leads to
 * BookingDetailScreen, which stacks cards for documents, the smart-deal flow, the handover
 * checklists and the AI briefing, followed by the owner and renter actions for the current status.
 * MessagesScreen lists chats and ChatScreen shows one thread. Remembered local state is kept only
 * for text fields and busy flags, while coroutines from rememberCoroutineScope run uploads and
 * requests.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.BorderStroke
import com.fenvolia.app.data.ApiVersionUnsupported
import com.fenvolia.app.data.NegotiationCoachApi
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.BookingStatus
import com.fenvolia.app.data.ChatMessage
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.HANDOVER_CHECKS
import com.fenvolia.app.data.HandoverSide
import com.fenvolia.app.data.SmartDeal
import com.fenvolia.app.data.listingCover
import com.fenvolia.app.data.mediaUrl
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.theme.Amber
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.Ink
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.MintDeep
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.Peach
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.Teal
import java.time.LocalDate
import kotlinx.coroutines.launch

// Shows a sign-in prompt when no account is logged in, otherwise the account's bookings.
@Composable fun BookingsScreen(onOpen: (String) -> Unit) {
    // The login check returns before any store read below, so myBookings and the CRM helpers are
    // only reached with an account present.
    if (!FenvoliaStore.isLoggedIn) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Нужен аккаунт", color = Navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Войдите, чтобы видеть заявки и договоры.")
        }
        return
    }
    // mine is recomputed on every recomposition. The LaunchedEffect key is the list of listing
    // ids, so hydration reruns only when that list changes, for example when a new booking adds an
    // id or the order shifts, not on every redraw.
    val mine = FenvoliaStore.myBookings()
    LaunchedEffect(mine.map { it.listingId }) { FenvoliaStore.hydrateSessionListings() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenTitle("Сделки", "Путь от заявки до возврата")
        // The helper is aimed at the first deal the CRM flags for this account. The owner-side
        // flag is role != "renter", so any role other than exactly "renter" is treated as the
        // owner side. When nothing is flagged, the booking id falls back to an empty string
        // through orEmpty.
        AskHelper(AskPreset.Cabinet,
            bookingId = FenvoliaStore.crmNeedsAction(FenvoliaStore.role != "renter").firstOrNull()?.id.orEmpty(),
            compact = true)
        Spacer(Modifier.height(10.dp))
        if (mine.isEmpty()) EmptyBox("Пока нет бронирований у этого аккаунта.")
        else LazyColumn(Modifier.padding(bottom = 88.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(mine, key = { it.id }) { BookingItem(it, onOpen) } }

    }
}

/**
 * The CRM line is hidden only when the account is in the renter role and is the renter of this
 * very booking. An owner, or a renter-role account looking at a booking it does not rent, still
 * sees it. A tap anywhere on the surface goes through BookingOpenAction with the booking and the
 * onOpen callback.
 */
@Composable private fun BookingItem(booking: Booking, onOpen: (String) -> Unit) {
    val myRenterBooking = FenvoliaStore.role == "renter" && booking.renterId == FenvoliaStore.currentUser?.id
    Surface(onClick = BookingOpenAction(booking, onOpen), shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(bottom = 8.dp)) {
            BookingCardContent(FenvoliaStore.listingOrStub(booking.listingId), booking)
            if (!myRenterBooking) { Spacer(Modifier.height(6.dp)); CrmAction(booking.id) }
            Spacer(Modifier.height(4.dp))
            MessageThreadAction(booking.id)
        }
    }
}

// The deal as the CRM sees it from this side: its column and whether it waits for this account.
@Composable private fun CrmAction(bookingId: String) {
    // The booking is looked up again by id in the store instead of being passed in, and the
    // composable draws nothing if the id is no longer present.
    val b = FenvoliaStore.bookings.firstOrNull { it.id == bookingId } ?: return
    // crmColumn turns the status into a column code. The four known codes get their own labels,
    // and any other code falls into the closed label, so a new code reads as closed until it is
    // added here.
    val column = when (FenvoliaStore.crmColumn(b.status)) {
        "requested" -> "Заявка"; "pipeline" -> "Договор"; "active" -> "В аренде"; "completed" -> "Завершена"; else -> "Закрыта"
    }
    // The owner flag here compares ownerId with the current user id, while BookingsScreen decides
    // the side from the role. An account that owns this booking is therefore asked about owner
    // actions whatever its role.
    val needs = FenvoliaStore.bookingNeedsAction(b, b.ownerId == FenvoliaStore.userId)
    Text("CRM: $column" + if (needs) " · нужно ваше действие" else "", Modifier.padding(horizontal = 12.dp),
        color = if (needs) Amber else Muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

// The deal's chat with the other side, with its unread count; opens (or starts) the conversation.
@Composable private fun MessageThreadAction(bookingId: String) {
    val go = LocalRootGo.current
    val b = FenvoliaStore.bookings.firstOrNull { it.id == bookingId } ?: return
    // The count is 0 when no conversation exists for this booking yet, or when its unread map has
    // no entry for the current user, and in both cases no number is appended to the label.
    val unread = FenvoliaStore.conversations.firstOrNull { it.bookingId == bookingId }?.unreadByUser?.get(FenvoliaStore.userId) ?: 0
    // The other party is the renter when the current user owns the booking and the owner
    // otherwise. The id that openConversation returns is appended to "chat/" to form the
    // navigation route, so the store call must finish before go runs.
    TextButton({ go("chat/" + FenvoliaStore.openConversation(if (b.ownerId == FenvoliaStore.userId) b.renterId else b.ownerId, b.listingId, b.id)) }) {
        Text("💬 Чат сделки" + if (unread > 0) " · $unread" else "", color = Teal, fontSize = 13.sp)
    }
}


/**
 * Which blocks and buttons appear depends on two inputs computed on each composition: the booking
 * status and whether the current user is its owner, its renter or neither. Every action calls a
 * store method directly. Only onChat and onReview leave the screen, and they pass on the
 * conversation id and the booking id.
 */
@Composable
fun BookingDetailScreen(
    bookingId: String,
    onBack: () -> Unit,
    onChat: (String) -> Unit,
    onReview: (String) -> Unit,
) {
    val scroll = rememberScrollState()
    // When the booking is missing, only a back button and a notice are drawn, and the return
    // happens before any LaunchedEffect or remember below is reached.
    val bk = FenvoliaStore.bookings.find { it.id == bookingId }
    if (bk == null) { Column(Modifier.padding(16.dp)) { TextButton(onBack) { Text("Назад") }; Text("Бронирование не найдено", color = Navy, fontWeight = FontWeight.SemiBold) }; return }
    // listingOrStub gives something to draw at once. ensureListing then runs once per listing id
    // to load the real listing, and the next recomposition picks it up.
    val listing = FenvoliaStore.listingOrStub(bk.listingId)
    LaunchedEffect(bk.listingId) { FenvoliaStore.ensureListing(bk.listingId) }
    val uid = FenvoliaStore.userId
    // An account that is neither party has isOwner and isRenter both false. other then resolves to
    // the owner, and every party-only block below stays hidden.
    val isOwner = bk.ownerId == uid
    val isRenter = bk.renterId == uid
    // person may return null, and the counterpart row then shows a dash instead of a name.
    val other = FenvoliaStore.person(if (isOwner) bk.renterId else bk.ownerId)
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp)) {
        TextButton(onBack) { Text("Назад") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Бронирование #${bk.id}", color = Navy, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            StatusPill(bk.status)
        }
        DealPath(bk.status)
        Spacer(Modifier.height(12.dp))

        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Row(Modifier.padding(12.dp)) {
                AsyncImage(
                    model = listingCover(listing), contentDescription = null,
                    modifier = Modifier.width(96.dp).height(80.dp).clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(listing.title, color = Navy, fontWeight = FontWeight.SemiBold)
                    Text("${money(listing.pricePerDay, listing.currency)} / день")
                    Text("${listing.city}, ${listing.district}", color = Color.Gray, fontSize = 12.sp)
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                InfoRow("Даты", "${bk.startDate} — ${bk.endDate}")
                InfoRow("Сумма", money(bk.total))
                InfoRow(if (isOwner) "Арендатор" else "Владелец", other?.name ?: "—")
                // The message row is skipped when the renter's message is empty or whitespace
                // only.
                if (bk.message.isNotBlank()) InfoRow("Сообщение", bk.message)
            }
        }

        Spacer(Modifier.height(10.dp))
        SettlementNotice()
        Spacer(Modifier.height(10.dp))
        DealBriefingCard(bk.id)
        Spacer(Modifier.height(10.dp))
        AskHelper(AskPreset.Deal, listingId = listing.id, bookingId = bk.id, true)
        Spacer(Modifier.height(10.dp))
        SmartDealCard(bk, isOwner, isRenter)
        Spacer(Modifier.height(10.dp))
        Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
            Column(Modifier.padding(16.dp)) {
                Text("Документы", color = Navy, fontWeight = FontWeight.SemiBold)
                Text("Комплект собирается из вашего Word: в бланк пишутся стороны, юнит, срок и суммы. Пустой шаблон не пересылается. Подпись в кабинете, чате или кодом из уведомления. Это не УКЭП.", color = Color.Gray, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Владелец: ${if (bk.signedByOwner) "подписан" else "ожидает"}",
                        color = Teal, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(MintDeep).padding(horizontal = 10.dp, vertical = 4.dp))
                    Text("Арендатор: ${if (bk.signedByRenter) "подписан" else "ожидает"}",
                        color = Teal, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(MintDeep).padding(horizontal = 10.dp, vertical = 4.dp))
                }
                // A party may sign only in Documents or Signed, and only while its own flag is
                // still false. For example, an owner in Signed with signedByOwner true sees no
                // sign button, while a renter in the same booking with signedByRenter false still
                // does.
                val canSign = (isOwner || isRenter) &&
                    (bk.status == BookingStatus.Documents || bk.status == BookingStatus.Signed) &&
                    !(if (isOwner) bk.signedByOwner else bk.signedByRenter)
                val docs = FenvoliaStore.dealDocumentsFor(bk.id)
                // Deal fields can be edited only by the owner while the status is Documents. The
                // two remembered values live inside this branch and start empty; they are not read
                // back from the store, so after the branch leaves and re-enters composition the
                // fields are blank again.
                if (isOwner && bk.status == BookingStatus.Documents) {
                    Spacer(Modifier.height(10.dp))
                    var pickupNote by remember { mutableStateOf("") }
                    var extraTerms by remember { mutableStateOf("") }
                    OutlinedTextField(
                        value = pickupNote,
                        onValueChange = { v -> pickupNote = v },
                        label = { Text("Место/документы при передаче") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = extraTerms,
                        onValueChange = { v -> extraTerms = v },
                        label = { Text("Особые условия") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Сохранить поля сделки") { FenvoliaStore.patchDealFields(bk.id, pickupNote, extraTerms) }
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Отправить на подпись") { FenvoliaStore.sendDealForSignature(bk.id) }
                }
                // The chat-pack button needs at least one generated document and a user who is a
                // party to the booking.
                if (docs.isNotEmpty() && (isOwner || isRenter)) {
                    Spacer(Modifier.height(8.dp))
                    GhostButton("В чат сделки") { FenvoliaStore.sendDealPackToChat(bk.id) }
                }
                // Either party can request a sign code by push or by email in Documents or Signed.
                // The code field appears only when the deal records this user as the one the code
                // was issued to.
                if ((isOwner || isRenter) && (bk.status == BookingStatus.Documents || bk.status == BookingStatus.Signed)) {
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Пуш на подпись") { FenvoliaStore.issueSignCode(bk.id, "push") }
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Код подписи на email") { FenvoliaStore.issueSignCode(bk.id, "email") }
                    val deal = FenvoliaStore.dealFor(bk.id)
                    if (deal?.signIssuedTo == FenvoliaStore.userId) {
                        Spacer(Modifier.height(8.dp))
                        var signCode by remember { mutableStateOf("") }
                        OutlinedTextField(
                            value = signCode,
                            onValueChange = { v -> signCode = v.filter { it.isDigit() }.take(6) },
                            label = { Text("6 цифр из уведомления / email") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        // The button sends whatever the field holds, including fewer than six
                        // digits, and leaves checking the code to confirmSignCode.
                        GhostButton("Подтвердить код") { FenvoliaStore.confirmSignCode(bk.id, signCode) }
                    }
                }
                // This is the same sign call used by the in-app mark in the smart-deal card, shown
                // here when canSign holds.
                if (canSign) { Spacer(Modifier.height(10.dp)); GhostButton("Подписать документы") { FenvoliaStore.sign(bk.id) } }
                if (docs.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    // Each document button records a view and then shows the body in a snackbar,
                    // or the title when the body is blank, cut to 280 characters.
                    docs.forEach { doc ->
                        TextButton({
                            FenvoliaStore.viewDealDocument(doc.documentId)
                            FenvoliaStore.setSnack(doc.body.ifBlank { doc.title }.take(280))
                        }) {
                            Text(doc.title)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // The handover card is shown to both parties from Signed through Active and also in
        // Unreturned, so return checks and photos can still be added after a rental has been
        // marked not returned.
        if ((isOwner || isRenter) &&
            (bk.status == BookingStatus.Signed || bk.status == BookingStatus.Active || bk.status == BookingStatus.Unreturned)
        ) {
            HandoverCard(bk)
            Spacer(Modifier.height(10.dp))
        }
        // The owner's decision block appears only while the status is Requested and no date
        // proposal is open. Once proposeDates stores a proposedStartDate, this block hides and the
        // proposal block below takes over.
        if (isOwner && bk.status == BookingStatus.Requested && bk.proposedStartDate.isBlank()) {
            PrimaryButton("Подтвердить", onClick = { FenvoliaStore.confirm(bk.id) })
            Spacer(Modifier.height(8.dp))
            // Proposed dates start from the booking's own dates and stay plain strings. They go to
            // proposeDates without being parsed here.
            var offerStart by remember { mutableStateOf(bk.startDate) }
            var offerEnd by remember { mutableStateOf(bk.endDate) }
            OutlinedTextField(
                value = offerStart,
                onValueChange = { offerStart = it },
                label = { Text("Предложить дату с") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = offerEnd,
                onValueChange = { offerEnd = it },
                label = { Text("Предложить дату по") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            GhostButton("Предложить другие даты") {
                FenvoliaStore.proposeDates(bk.id, offerStart, offerEnd)
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = { FenvoliaStore.reject(bk.id) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = Rose)) { Text("Отклонить") }
        }
        // While a proposal is open, the renter can accept it or keep the old dates and the owner
        // can withdraw it or reject the booking. Keeping and withdrawing both call resolveDates
        // with false.
        if (bk.proposedStartDate.isNotBlank()) {
            Text("Предложены даты ${bk.proposedStartDate} — ${bk.proposedEndDate}", color = Navy, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            if (isRenter) {
                PrimaryButton("Принять новые даты") { FenvoliaStore.resolveDates(bk.id, true) }
                Spacer(Modifier.height(8.dp))
                GhostButton("Оставить прежние") { FenvoliaStore.resolveDates(bk.id, false) }
            }
            if (isOwner) {
                GhostButton("Снять предложение дат") { FenvoliaStore.resolveDates(bk.id, false) }
                Spacer(Modifier.height(8.dp))
                Button(onClick = { FenvoliaStore.reject(bk.id) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = Rose)) { Text("Отклонить") }
            }
            Spacer(Modifier.height(8.dp))
        }
        // Only the owner starts the rental, and only once the booking is Signed.
        if (isOwner && bk.status == BookingStatus.Signed) {
            PrimaryButton("Начать аренду") { FenvoliaStore.startRental(bk.id) }
        }
        if (isOwner && bk.status == BookingStatus.Active) {
            // The end date is compared with today as plain strings. LocalDate.toString gives ISO
            // yyyy-MM-dd, so the order matches calendar order only if endDate uses the same form.
            // An endDate equal to today's string already passes.
            val today = LocalDate.now().toString()
            if (bk.endDate.isNotBlank() && bk.endDate <= today) {
                Button(onClick = { FenvoliaStore.markUnreturned(bk.id) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = Rose)) { Text("Не возвращено") }
                Spacer(Modifier.height(8.dp))
            }
            // In Active the owner always has the complete button, and sees the not-returned button
            // above it only from the end date on.
            PrimaryButton("Завершить аренду") { FenvoliaStore.complete(bk.id) }
        }
        if (isOwner && bk.status == BookingStatus.Unreturned) {
            PrimaryButton("Завершить аренду") { FenvoliaStore.complete(bk.id) }
        }
        // hasReview looks for a review on this booking written by this user, so each party reviews
        // once. The two Completed branches below exclude each other.
        val hasReview = FenvoliaStore.reviews.any { it.bookingId == bk.id && it.authorId == uid }
        if ((isRenter || isOwner) && bk.status == BookingStatus.Completed && !hasReview) {
            Spacer(Modifier.height(8.dp))
            // The owner's label asks to rate the renter and the renter's asks for a review, but
            // both open onReview with the same booking id.
            PrimaryButton(if (isOwner) "Оценить арендатора" else "Оставить отзыв") { onReview(bk.id) }
        }
        if ((isRenter || isOwner) && bk.status == BookingStatus.Completed && hasReview) {
            Spacer(Modifier.height(8.dp))
            Text("Отзыв по этой аренде уже отправлен.", color = Teal, fontSize = 13.sp)
        }

        // The renter can cancel only while the booking is Requested or Documents.
        if (isRenter && (bk.status == BookingStatus.Requested || bk.status == BookingStatus.Documents)) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = { FenvoliaStore.cancel(bk.id) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = Rose)) { Text("Отменить бронирование") }
        }
        Spacer(Modifier.height(8.dp))
        GhostButton("Перейти в чат") {
            // This button reaches the chat through the onChat callback with the conversation id,
            // whereas the list cards navigate through LocalRootGo with a built route.
            val cid = FenvoliaStore.openConversation(if (isOwner) bk.renterId else bk.ownerId, listing.id, bk.id)
            onChat(cid)
        }
        Spacer(Modifier.height(32.dp))
    }
}

// Smart-deal section of a booking: the signing steps, document pages and the buttons that move the deal forward.
@Composable
private fun SmartDealCard(booking: Booking, isOwner: Boolean, isRenter: Boolean) {
    // When there is no deal or no smart deal, a default SmartDeal is used, and its fields then
    // drive the stage checks below.
    val deal = FenvoliaStore.dealFor(booking.id)
    val sd = deal?.smartDeal ?: SmartDeal()
    // busy is shared by document capture, the check button and the paper uploads. It is set true
    // before each launch and passed as the state holder into the launched helper.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Only the owner can drive the flow, and only while the booking is Documents, Signed or
    // Active.
    val canUse = isOwner && (booking.status == BookingStatus.Documents ||
        booking.status == BookingStatus.Signed || booking.status == BookingStatus.Active)
    // The launcher is created before the early return, so it is set up on every pass whichever
    // branch is drawn.
    val docLauncher = rememberPhoneMedia(imagesOnly = true, onJpeg = { jpeg ->
        busy.value = true
        scope.launch { attachSmartDealDocument(booking, jpeg, busy) }
    })

    // A flow still at idle that the user cannot act on collapses. The owner sees only the header
    // and stage label, and the renter sees nothing.
    if (sd.stage == "idle" && !canUse) {
        if (isOwner) {
            Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Оформление передачи", color = Navy, fontWeight = FontWeight.SemiBold)
                    Text(smartDealStageRu(sd.stage), color = Teal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        return
    }

    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Оформление передачи", color = Navy, fontWeight = FontWeight.SemiBold)
            Text(
                if (sd.stage == "idle")
                    "Сфотографируйте документ арендатора, сверьте данные и соберите комплект."
                else
                    "Сфотографировать документ → сверить с профилем → сформировать комплект → печать или подпись в кабинете.",
                color = Color.Gray, fontSize = 12.sp,
            )
            Text(smartDealStageRu(sd.stage), color = Teal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

            // The start button appears only for the owner at idle and in one of the three statuses
            // from canUse.
            if (canUse && sd.stage == "idle") {
                PrimaryButton("Оформить передачу имущества", onClick = { FenvoliaStore.startSmartDeal(booking.id) })
            }

            // The capture, preview and check controls are owner-only and are hidden at idle and at
            // both finished stages. At most the first two pages are shown as thumbnails.
            if (isOwner && sd.stage != "idle" && sd.stage != "complete" && sd.stage != "signed_both") {
                Text(
                    "Распознавание не подтверждает подлинность документа. Подпись в приложении — не УКЭП.",
                    color = Color.Gray, fontSize = 11.sp,
                )
                if (sd.pages.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        sd.pages.take(2).forEach { p ->
                            val url = mediaUrl(p)
                            AsyncImage(
                                model = url,
                                contentDescription = null,
                                modifier = Modifier.width(72.dp).height(56.dp).clip(RoundedCornerShape(12.dp)),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
                // The capture buttons are disabled while any upload or check on this card is
                // running.
                PhoneMediaButtons(docLauncher, !busy.value, false)
                if (sd.pages.isNotEmpty()) {
                    PrimaryButton(
                        if (busy.value) "Проверяем…" else "Проверить документ",
                        enabled = !busy.value,
                        onClick = {
                            busy.value = true
                            scope.launch { smartDealRefresh(booking, busy) }
                        },
                    )
                }
            }

            if (sd.stage == "match_ok" && isOwner) {
                GhostButton("Сформировать документы", onClick = { FenvoliaStore.generateSmartDealPack(booking.id) })
            }
            // Building the pack from the profile alone is offered only when the stage asks for
            // clarification and the smart deal reports OCR as not configured.
            if (sd.stage == "needs_clarification" && isOwner && !sd.ocrConfigured) {
                GhostButton("Сформировать из профиля без сверки", onClick = {
                    FenvoliaStore.generateSmartDealPack(booking.id, fromProfile = true)
                })
            }
            // A mismatch only shows a warning here; no action button is offered at that stage.
            if (sd.stage == "mismatch") {
                Text(
                    "Несовпадение с профилем. Автокомплект не запускается.",
                    color = Color(0xFFC2410C), fontSize = 12.sp,
                )
            }

            // At documents_ready the owner chooses paper or in-app signing, and the choice goes to
            // the store as "paper" or "in_app".
            if (sd.stage == "documents_ready" && isOwner) {
                GhostButton("Бумажная подпись", onClick = { FenvoliaStore.chooseSmartDealSigning(booking.id, "paper") })
                PrimaryButton("Подписать электронно", onClick = {
                    FenvoliaStore.chooseSmartDealSigning(booking.id, "in_app")
                })
            }

            if (sd.signing.method == "in_app") {
                // Each party sees its own mark button until its own flag in signing is set. The
                // renter checks tenantSigned and the owner checks landlordSigned.
                val needSign = (isRenter && !sd.signing.tenantSigned) || (isOwner && !sd.signing.landlordSigned)
                if (needSign) {
                    PrimaryButton("Отметка подписи в кабинете", onClick = {
                        FenvoliaStore.sign(booking.id)
                    })
                }
            }

            if (sd.signing.method == "paper") {
                val needPaper = (isRenter && !sd.signing.tenantSigned) || (isOwner && !sd.signing.landlordSigned)
                if (needPaper) {
                    // This launcher exists only while this party still owes a paper signature. Its
                    // uploads share the card's busy flag.
                    val papers = rememberPhoneMedia(imagesOnly = true, onJpeg = { jpeg ->
                        busy.value = true
                        scope.launch { smartDealPaperUpload(booking, jpeg, busy) }
                    })
                    // The scan count is shown only when at least one paper scan is stored.
                    val scansLabel = if (sd.signing.paperScans.isNotEmpty()) "Сканов: ${sd.signing.paperScans.size}" else ""
                    if (scansLabel.isNotEmpty()) {
                        Text(scansLabel, color = Color.Gray, fontSize = 12.sp)
                    }
                    PhoneMediaButtons(papers, !busy.value, false)
                    GhostButton("Подтвердить бумажную подпись", onClick = {
                        FenvoliaStore.confirmSmartDealPaper(booking.id)
                    })
                }
            }

            // The owner can close the flow once both signing flags are set, unless the stage is
            // already complete.
            if (isOwner && sd.signing.tenantSigned && sd.signing.landlordSigned && sd.stage != "complete") {
                PrimaryButton("Закрыть оформление", onClick = {
                    FenvoliaStore.markSmartDealComplete(booking.id)
                })
            }

            // Cancelling is allowed for the same stages as the capture block: not idle, not
            // complete and not signed_both.
            if (isOwner && sd.stage != "idle" && sd.stage != "complete" && sd.stage != "signed_both") {
                TextButton(onClick = { FenvoliaStore.cancelSmartDeal(booking.id) }) { Text("Отменить") }
            }
        }
    }
}

/**
 * In this single-button variant, busy and the capture callback are both keyed by booking id and
 * start fresh when the id changes.
 */
@Composable
private fun SmartDealCard(booking: Booking) {
    val scope = rememberCoroutineScope()
    var busy by remember(booking.id) { mutableStateOf(false) }
    // Captured JPEG is handed to the store in the background while the card is marked busy.
    val media = remember(booking.id) {
        { jpeg: ByteArray ->
            busy = true
            scope.launch {
                try {
                    FenvoliaStore.smartDealMediaCaptured(booking, jpeg)
                } finally {
                    // The finally block clears busy whether smartDealMediaCaptured returns
                    // normally or throws.
                    busy = false
                }
            }
            // launch returns a Job, so the trailing Unit makes the lambda match (ByteArray) ->
            // Unit.
            Unit
        }
    }
    CameraCaptureButton("Сфотографировать паспорт для контракта", media)
}

// Maps a smart deal stage code to its label; unknown codes are shown as is.
private fun smartDealStageRu(stage: String): String = when (stage) {
    "idle" -> "Оформление не начато"
    "retake_required" -> "Нужно повторное фото"
    "mismatch" -> "Обнаружено несовпадение"
    "documents_ready" -> "Документы подготовлены"
    "awaiting_document" -> "Ожидается документ"
    "paper_signing" -> "Выбрано бумажное подписание"
    "complete" -> "Оформление завершено"
    "signed_both" -> "Подписано обеими сторонами"
    "document_uploaded" -> "Документ загружен"
    "error" -> "Ошибка оформления"
    "match_ok" -> "Сверка пройдена"
    "needs_clarification" -> "Нужно уточнение данных"
    "awaiting_tenant_signature" -> "Ожидается подпись арендатора"
    "awaiting_landlord_signature" -> "Ожидается подпись арендодателя"
    else -> stage
}

/**
 * Pickup is editable in Signed and Active, and return in Active and Unreturned, so both are
 * editable while Active. A missing deal or missing handover data falls back to an empty
 * HandoverSide.
 */
@Composable
private fun HandoverCard(booking: Booking) {
    val deal = FenvoliaStore.dealFor(booking.id)
    val canPickup = booking.status == BookingStatus.Signed || booking.status == BookingStatus.Active
    val canReturn = booking.status == BookingStatus.Active || booking.status == BookingStatus.Unreturned
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Выдача и возврат", color = Navy, fontWeight = FontWeight.SemiBold)
            Text(
                "Фото до и после остаются в сделке. Без чек-листа портал не даст начать или завершить аренду.",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            HandoverSideBlock("Выдача", "pickup", booking.id, deal?.handover?.pickup ?: HandoverSide(), canPickup)
            // The return block stays visible after the rental while return photos exist.
            if (canReturn || deal?.handover?.returning?.photos?.isNotEmpty() == true) {
                HandoverSideBlock("Возврат", "return", booking.id, deal?.handover?.returning ?: HandoverSide(), canReturn)
            }
        }
    }
}

// Handover section for one side of a booking: title row with the ready status,
// the photo strip, the checklist and the photo buttons.
@Composable
private fun HandoverSideBlock(title: String, side: String, bookingId: String, data: HandoverSide, canEdit: Boolean) {
    // sending is local to each side block, so a pickup upload disables only the pickup photo
    // buttons and a return upload only the return ones.
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The callback is remembered per scope, booking and side, so the launcher keeps a stable
    // lambda. The trailing Unit gives it the type (ByteArray) -> Unit instead of Job.
    val onCaptured = remember(scope, bookingId, side) {
        { jpeg: ByteArray -> sending.value = true; scope.launch { handoverPhotoUpload(bookingId, side, jpeg, sending) }; Unit }
    }
    val media = rememberPhoneMedia(true, onCaptured)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = Navy,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (data.ready()) "готово" else "нужны фото и чек-лист",
                color = if (data.ready()) Teal else Color(0xFFC2410C),
                fontSize = 11.sp,
            )
        }

        if (data.photos.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // At most the first four photos are previewed.
                data.photos.take(4).forEach { url ->
                    AsyncImage(
                        model = mediaUrl(url),
                        contentDescription = null,
                        modifier = Modifier.width(72.dp).height(56.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }

        // Each entry of HANDOVER_CHECKS is split into id and label. A tap on the row and a tap on
        // the checkbox both toggle the same id in the store, and both do nothing when canEdit is
        // false.
        HANDOVER_CHECKS.forEach { (id, label) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = canEdit) { FenvoliaStore.toggleHandoverCheck(bookingId, side, id) },
            ) {
                Checkbox(
                    checked = id in data.checks,
                    onCheckedChange = { _ -> if (canEdit) FenvoliaStore.toggleHandoverCheck(bookingId, side, id) },
                    enabled = canEdit,
                )
                Text(label, modifier = Modifier.weight(1f), color = Navy, fontSize = 13.sp)
            }
        }

        if (canEdit) {
            PhoneMediaButtons(media, !sending.value, false)
        }
    }
}

/**
 * All five state holders are created before the login return, so the remember calls run in the
 * same order on every pass. They are not keyed by booking id.
 */
@Composable private fun DealBriefingCard(bookingId: String) {
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf<String?>(null) }
    val next = remember { mutableStateOf<String?>(null) }
    val blockers = remember { mutableStateOf<List<String>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // The briefing is only shown to signed-in users.
    if (!FenvoliaStore.isLoggedIn) return
    Surface(shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("AI по сделке", color = Teal, fontWeight = FontWeight.SemiBold)
            Text(
                "Разбор статуса из фактов сделки. Не юридическая консультация.",
                color = Color.Gray,
                fontSize = 12.sp,
            )
            PrimaryButton(
                text = if (busy.value) "Собираем факты…" else summary.value?.let { "Обновить разбор" } ?: "Что дальше по сделке",
                enabled = !busy.value,
                onClick = remember(scope, bookingId) {
                    {
                        // The busy flag and the cleared error are set before launching.
                        // loadDealBriefing receives every state holder and fills them from the
                        // coroutine.
                        busy.value = true
                        error.value = null
                        scope.launch {
                            loadDealBriefing(bookingId, summary, next, blockers, error, busy)
                        }
                    }
                },
            )
            error.value?.let { Text(it, color = Rose, fontSize = 13.sp) }
            summary.value?.let { Text(it, color = Navy, fontSize = 13.sp) }
            next.value?.let { Text("Дальше: $it", color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            // Each blocker is drawn as its own bullet line, under the summary and the next step.
            blockers.value.forEach { Text("• $it", color = Color(0xFFC2410C), fontSize = 12.sp) }
        }
    }
}

@Composable
private fun DealBriefingCard(apiBase: String, conversationId: String) {
    // This variant calls NegotiationCoachApi directly. All its state is keyed by conversationId,
    // so switching conversations resets it.
    var busy by remember(conversationId) { mutableStateOf(false) }
    var error by remember(conversationId) { mutableStateOf("") }
    var summary by remember(conversationId) { mutableStateOf("") }
    var next by remember(conversationId) { mutableStateOf("") }
    var blockers by remember(conversationId) { mutableStateOf(emptyList<String>()) }
    val scope = rememberCoroutineScope()
    fun refresh() {
        // refresh does nothing while a request is running or when the conversation id is blank, so
        // repeated taps cannot start overlapping requests.
        if (busy || conversationId.isBlank()) return
        busy = true
        error = ""
        scope.launch {
            // runCatching routes any exception to the failure branch. An ApiVersionUnsupported
            // shows its own message, and any other failure, or a null message, shows a fixed
            // fallback text. busy is cleared after either branch.
            runCatching { NegotiationCoachApi(apiBase).dealBriefing(conversationId) }
                .onSuccess {
                    summary = it.summary
                    next = it.nextAction
                    blockers = it.blockers
                }
                .onFailure { error = (it as? ApiVersionUnsupported)?.message ?: "Briefing sauvegardé. Réponse IA indisponible." }
            busy = false
        }
    }
    // The briefing loads once per conversation, only when an API base is set and no summary is
    // held yet.
    LaunchedEffect(conversationId) { if (apiBase.isNotBlank() && summary.isBlank()) refresh() }
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Dossier Smart", fontWeight = FontWeight.ExtraBold, color = Navy)
            if (summary.isNotBlank()) Text(summary, color = Navy)
            if (next.isNotBlank()) {
                Text("Prochaine action", fontWeight = FontWeight.SemiBold, color = Navy)
                Text(next, color = Color.DarkGray)
            }
            if (blockers.isNotEmpty()) Text("Points à vérifier", fontWeight = FontWeight.SemiBold, color = Color(0xFF7A5A00))
            blockers.forEach { Text("• $it", color = Color.DarkGray) }
            if (error.isNotBlank()) Text(error, color = Color.DarkGray)
            // The button needs a non-blank API base and conversation id, and no request in flight.
            // Its label switches to refresh once a summary exists.
            Button(onClick = { refresh() }, enabled = apiBase.isNotBlank() && conversationId.isNotBlank() && !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (summary.isBlank()) "Résumer ce deal" else "Actualiser")
            }
        }
    }
}

// Label on the left, value on the right, end-aligned and cut after two lines.
@Composable private fun InfoRow(k: String, v: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Both texts carry weight 1, so each gets at most half of the row width. The label can be
        // narrower because fill is false.
        Text(k, color = Color.Gray, fontSize = 13.sp, modifier = Modifier.weight(1f, fill = false))
        Text(
            v,
            color = Navy,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 12.dp).weight(1f),
        )
    }
}

// Экран-хаб «Сообщения»: единый список всех чатов пользователя.
@Composable
fun MessagesScreen(onOpen: (String) -> Unit) {
    // Without an account only a prompt is shown, and no chat list is read from the store.
    if (!FenvoliaStore.isLoggedIn) {
        Column(Modifier.padding(24.dp)) { Text("Войдите, чтобы видеть чаты.", color = Navy) }
        return
    }
    val myChats = FenvoliaStore.myChats()
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenTitle("Сообщения")
        AskHelper(AskPreset.Messages)
        Spacer(Modifier.height(10.dp))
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
                    itemsIndexed(myChats, key = { _, it -> it.id }) { idx, ch ->
                        val chLast = FenvoliaStore.thread(ch.id).lastOrNull()
                        val chOther = FenvoliaStore.conversationOtherName(ch, FenvoliaStore.currentUserName())
                        // The title falls back to the first eight characters of listingId with a
                        // leading ellipsis, for example "abcdefghij" becomes "…abcdefgh". With no
                        // listingId at all, the fixed text saying there is no listing is used.
                        val chTitle = ch.listingTitle.orEmpty().ifBlank { ch.listingId?.take(8)?.let { "…$it" } ?: "без объявления" }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = MessageOpenAction(onOpen, ch))
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The avatar shows the first character of the listing title, or "?"
                            // when the title is missing or blank.
                            Avatar(text = (ch.listingTitle.orEmpty().ifBlank { "?" }).take(1), size = 48.dp)
                            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                                Text(chTitle, color = Navy, fontWeight = FontWeight.Bold)
                                // The subtitle is the other party's name cut to 28 characters.
                                // When a last message exists, its text follows, cut to 70
                                // characters, with dots added only past 70. A 100-character
                                // message shows its first 70 characters plus "...".
                                Text(
                                    chOther.take(28) + (chLast?.text?.let { " · " + it.take(70) + if (it.length > 70) "..." else "" } ?: ""),
                                    color = Ink.copy(alpha = 0.64f), fontSize = 13.sp, maxLines = 2
                                )
                            }
                            // The unread count of this chat for the signed-in account, as the cabinet shows its notices.
                            val unread = ch.unreadByUser[FenvoliaStore.userId] ?: 0
                            // The badge is drawn only for a positive count.
                            if (unread > 0) Text("$unread", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(end = 6.dp).clip(CircleShape).background(Rose).padding(horizontal = 8.dp, vertical = 2.dp))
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

// The ChatScreen composable shows one conversation with its messages, media buttons and a message field.
@Composable
fun ChatScreen(chatId: String, onBack: () -> Unit) {
    // text and sending are handed as state holders to the media callbacks and to sendCaption, so
    // those helpers read and write the same field and flag as this screen.
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val conv = FenvoliaStore.conversations.firstOrNull { it.id == chatId }
    // This effect runs when the chat id or its listing id changes. It marks the chat read and then
    // loads the listing, if one is attached.
    LaunchedEffect(chatId, conv?.listingId) {
        FenvoliaStore.markRead(chatId)
        conv?.listingId?.let { FenvoliaStore.ensureListing(it) }
    }
    // The launcher takes a photo handler and a file handler, and is created before the null check
    // so it is set up on every pass.
    val media = rememberPhoneMedia(false, { jpeg -> chatSendJpeg(scope, sending, chatId, text, jpeg) },
        { name, mime, bytes -> chatSendFile(scope, sending, chatId, text, name, mime, bytes) })
    if (conv == null) { Text("Чат не найден"); return }
    // The other party is the first participant id that differs from the current user. other stays
    // null when no such id exists, and the header then falls back to the generic chat title.
    val otherId = conv.participantIds.firstOrNull { it != FenvoliaStore.userId }
    val other = otherId?.let { FenvoliaStore.person(it) }
    val thread = FenvoliaStore.thread(chatId)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.Top) {
        TextButton(onClick = onBack) { BackLabel() }
        Text(other?.name ?: "Чат", color = Navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // The listing title line is shown only for a non-blank listing id.
        conv.listingId?.takeIf { it.isNotBlank() }?.let {
            val listing = FenvoliaStore.listingOrStub(it)
            Text(listing.title, color = Teal, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Messages are keyed by id, so bubbles keep their composition state as the thread
            // grows.
            items(thread, key = { it.id }) { m ->
                ChatBubble(m)
            }
        }
        // Media buttons are disabled while a send is in progress.
        PhoneMediaButtons(media, !sending.value, true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text.value, { text.value = it }, Modifier.weight(1f), placeholder = { Text("Сообщение") }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            // Blank text is ignored, and the button is disabled while sending. sendCaption gets
            // the text state itself, not its current value.
            Button(onClick = {
                if (text.value.isNotBlank()) {
                    sendCaption(chatId, text)
                }
            }, enabled = !sending.value, shape = CircleShape, colors = ButtonDefaults.buttonColors(Teal)) {
                SendIcon()
            }
        }
    }
}

@Composable private fun BackLabel() { Text("Назад") }

@Composable private fun SendIcon() { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить") }

// One message: own on the right in teal, others on the left in white; a photo above the text.
@Composable private fun ChatBubble(m: ChatMessage) {
    val mine = m.fromId == FenvoliaStore.userId
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        Surface(shape = RoundedCornerShape(16.dp), color = if (mine) Teal else Color.White) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // A message can carry both a photo and text, and each part appears only when
                // non-blank, so a message with neither draws an empty bubble.
                if (m.photoUrl.isNotBlank()) AsyncImage(model = mediaUrl(m.photoUrl), contentDescription = null,
                    modifier = Modifier.width(180.dp).height(140.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                if (m.text.isNotBlank()) Text(m.text, color = if (mine) Color.White else Ink, fontSize = 14.sp)
            }
        }
    }
}

@Composable private fun CameraCaptureButton(text: String, onJpeg: (ByteArray) -> Unit) {
    // The launcher is created for images only, and the button triggers only its camera entry.
    val media = rememberPhoneMedia(true, onJpeg)
    GhostButton(text, onClick = media.camera)
}
