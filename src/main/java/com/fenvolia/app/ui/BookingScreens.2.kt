package com.fenvolia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.BookingStatus
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.listingCover
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.theme.mintDeep
import com.fenvolia.app.ui.theme.navy
import com.fenvolia.app.ui.theme.rose
import com.fenvolia.app.ui.theme.teal
import java.time.LocalDate

@Composable
fun BookingDetailScreen(
    id: String,
    onBack: () -> Unit,
    onChat: (String) -> Unit,
    onReview: (String) -> Unit,
) {
    val scroll = rememberScrollState()
    val bk = FenvoliaStore.bookings.find { it.id == id }
    // Returns before any remember or LaunchedEffect call, so an unknown id shows only the back
    // button and this message.
    if (bk == null) { Column(Modifier.padding(16.dp)) { TextButton(onBack) { Text("Назад") }; Text("Бронирование не найдено", color = navy, fontWeight = FontWeight.SemiBold) }; return }
    // The listing is read here without a null check and rendered straight away; the effect below
    // calls ensureListing for the same id.
    val listing = FenvoliaStore.listingOrStub(bk.listingId)
    // Keyed on listingId, so the effect runs once per listing and not on every recomposition.
    LaunchedEffect(bk.listingId) { FenvoliaStore.ensureListing(bk.listingId) }
    val uid = FenvoliaStore.userId
    // The viewer may be neither party, in which case both flags are false and every party-only
    // action below stays hidden.
    val isOwner = bk.ownerId == uid
    val isRenter = bk.renterId == uid
    // The counterpart is the renter only for the owner; anyone else, the renter included, sees the
    // owner.
    val other = FenvoliaStore.person(if (isOwner) bk.renterId else bk.ownerId)
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp)) {
        TextButton(onBack) { Text("Назад") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Бронирование #${bk.id}", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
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
                    Text(listing.title, color = navy, fontWeight = FontWeight.SemiBold)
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
                Text("Документы", color = navy, fontWeight = FontWeight.SemiBold)
                Text("Комплект собирается из вашего Word: в бланк пишутся стороны, юнит, срок и суммы. Пустой шаблон не пересылается. Подпись в кабинете, чате или кодом из уведомления. Это не УКЭП.", color = Color.Gray, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Владелец: ${if (bk.signedByOwner) "подписан" else "ожидает"}",
                        color = teal, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(mintDeep).padding(horizontal = 10.dp, vertical = 4.dp))
                    Text("Арендатор: ${if (bk.signedByRenter) "подписан" else "ожидает"}",
                        color = teal, fontSize = 12.sp,
                        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(mintDeep).padding(horizontal = 10.dp, vertical = 4.dp))
                }
                // Signing stays open in Signed status too, but only for a party whose own flag is
                // still unset.
                val canSign = (isOwner || isRenter) &&
                    (bk.status == BookingStatus.Documents || bk.status == BookingStatus.Signed) &&
                    !(if (isOwner) bk.signedByOwner else bk.signedByRenter)
                val docs = FenvoliaStore.dealDocumentsFor(bk.id)
                // The deal fields and the send-for-signature button are only for the owner while
                // the status is Documents.
                if (isOwner && bk.status == BookingStatus.Documents) {
                    Spacer(Modifier.height(10.dp))
                    // Both fields start empty rather than from saved values, and their text is
                    // lost when the status leaves Documents and this block drops out of
                    // composition.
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
                if (docs.isNotEmpty() && (isOwner || isRenter)) {
                    Spacer(Modifier.height(8.dp))
                    GhostButton("В чат сделки") { FenvoliaStore.sendDealPackToChat(bk.id) }
                }
                if ((isOwner || isRenter) && (bk.status == BookingStatus.Documents || bk.status == BookingStatus.Signed)) {
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Пуш на подпись") { FenvoliaStore.issueSignCode(bk.id, "push") }
                    Spacer(Modifier.height(8.dp))
                    GhostButton("Код подписи на email") { FenvoliaStore.issueSignCode(bk.id, "email") }
                    val deal = FenvoliaStore.dealFor(bk.id)
                    // The code entry field is shown only to the user named in the deal's
                    // signIssuedTo.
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
                        GhostButton("Подтвердить код") { FenvoliaStore.confirmSignCode(bk.id, signCode) }
                    }
                }
                // Shown only when canSign holds, so each party sees this button until its own
                // signature is recorded.
                if (canSign) { Spacer(Modifier.height(10.dp)); GhostButton("Подписать документы") { FenvoliaStore.sign(bk.id) } }
                if (docs.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    docs.forEach { doc ->
                        TextButton({
                            FenvoliaStore.viewDealDocument(doc.documentId)
                            // Shows the body, or the title when the body is blank, cut to 280
                            // characters.
                            FenvoliaStore.setSnack(doc.body.ifBlank { doc.title }.take(280))
                        }) {
                            Text(doc.title)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // The handover card covers Signed, Active and Unreturned, for both parties.
        if ((isOwner || isRenter) &&
            (bk.status == BookingStatus.Signed || bk.status == BookingStatus.Active || bk.status == BookingStatus.Unreturned)
        ) {
            HandoverCard(bk)
            Spacer(Modifier.height(10.dp))
        }
        // The owner can confirm or counter a request only while no date proposal is pending; once
        // one exists, the block below takes over.
        if (isOwner && bk.status == BookingStatus.Requested && bk.proposedStartDate.isBlank()) {
            PrimaryButton("Подтвердить", onClick = { FenvoliaStore.confirm(bk.id) })
            Spacer(Modifier.height(8.dp))
            // remember has no key, so these start from the booking's dates on first composition
            // and are not reset if the booking changes while the screen is shown.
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
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = rose)) { Text("Отклонить") }
        }
        // This block does not check status and appears whenever proposed dates are set.
        if (bk.proposedStartDate.isNotBlank()) {
            Text("Предложены даты ${bk.proposedStartDate} — ${bk.proposedEndDate}", color = navy, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            if (isRenter) {
                // The renter either accepts the proposal or keeps the old dates; the owner's
                // "withdraw" below makes the same call with false.
                PrimaryButton("Принять новые даты") { FenvoliaStore.resolveDates(bk.id, true) }
                Spacer(Modifier.height(8.dp))
                GhostButton("Оставить прежние") { FenvoliaStore.resolveDates(bk.id, false) }
            }
            if (isOwner) {
                GhostButton("Снять предложение дат") { FenvoliaStore.resolveDates(bk.id, false) }
                Spacer(Modifier.height(8.dp))
                Button(onClick = { FenvoliaStore.reject(bk.id) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = rose)) { Text("Отклонить") }
            }
            Spacer(Modifier.height(8.dp))
        }
        if (isOwner && bk.status == BookingStatus.Signed) {
            PrimaryButton("Начать аренду") { FenvoliaStore.startRental(bk.id) }
        }
        if (isOwner && bk.status == BookingStatus.Active) {
            // LocalDate.toString gives yyyy-MM-dd in the device's default time zone. For dates in
            // that form, string order matches date order, so the comparison below is a date
            // comparison.
            val today = LocalDate.now().toString()
            // With an end date of today or earlier, the owner may mark the item as not returned; a
            // blank endDate never shows this.
            if (bk.endDate.isNotBlank() && bk.endDate <= today) {
                Button(onClick = { FenvoliaStore.markUnreturned(bk.id) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = rose)) { Text("Не возвращено") }
                Spacer(Modifier.height(8.dp))
            }
            PrimaryButton("Завершить аренду") { FenvoliaStore.complete(bk.id) }
        }
        // From Unreturned, the only action here is completing the rental.
        if (isOwner && bk.status == BookingStatus.Unreturned) {
            PrimaryButton("Завершить аренду") { FenvoliaStore.complete(bk.id) }
        }
        // Only reviews written by the current user count, so the other party's review does not
        // hide this user's review button.
        val hasReview = FenvoliaStore.reviews.any { it.bookingId == bk.id && it.authorId == uid }
        if ((isRenter || isOwner) && bk.status == BookingStatus.Completed && !hasReview) {
            Spacer(Modifier.height(8.dp))
            PrimaryButton(if (isOwner) "Оценить арендатора" else "Оставить отзыв") { onReview(bk.id) }
        }
        if ((isRenter || isOwner) && bk.status == BookingStatus.Completed && hasReview) {
            Spacer(Modifier.height(8.dp))
            Text("Отзыв по этой аренде уже отправлен.", color = teal, fontSize = 13.sp)
        }

        // The renter can cancel only before signing, while the status is Requested or Documents.
        if (isRenter && (bk.status == BookingStatus.Requested || bk.status == BookingStatus.Documents)) {
            Spacer(Modifier.height(8.dp))
            Button(onClick = { FenvoliaStore.cancel(bk.id) }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFF1F2), contentColor = rose)) { Text("Отменить бронирование") }
        }
        Spacer(Modifier.height(8.dp))
        GhostButton("Перейти в чат") {
            // Opens the chat with the counterpart for this listing and booking; a viewer who is
            // neither party is routed to the owner.
            val cid = FenvoliaStore.openConversation(if (isOwner) bk.renterId else bk.ownerId, listing.id, bk.id)
            onChat(cid)
        }
        Spacer(Modifier.height(32.dp))
    }
}
