package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.defaultEnd
import com.fenvolia.app.data.defaultStart
import com.fenvolia.app.data.money
import com.fenvolia.app.data.nightsBetween
import com.fenvolia.app.ui.theme.navy
import com.fenvolia.app.ui.theme.rose
import com.fenvolia.app.ui.theme.teal

// Booking screen for a listing: owner, unavailable and logged-out states, then date selection
// followed by the request or instant-booking step.
@Composable
fun BookScreen(id: String, onBack: () -> Unit, onDone: (String) -> Unit, onChat: (String) -> Unit = {}) {
    val listing = FenvoliaStore.listing(id)
    var start by remember { mutableStateOf(defaultStart()) }
    var end by remember { mutableStateOf(defaultEnd()) }
    var message by remember { mutableStateOf("") }
    // 0 is date selection; any other value is the message and confirmation step.
    var step by remember { mutableStateOf(0) }
    val scroll = rememberScrollState()
    val ready = listing
    if (ready == null) { Text("Объявление не найдено"); return }
    // The owner check comes before the status and login checks, so owners see this message even on
    // unpublished listings.
    if (ready.ownerId == FenvoliaStore.userId) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Это ваш юнит", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Арендодатель не бронирует собственное объявление.", color = navy.copy(alpha = 0.7f))
            Spacer(Modifier.height(16.dp))
            PrimaryButton("К объявлению", onClick = onBack)
        }
        return
    }
    // A blank status counts as active. Any other value blocks booking.
    val canRequest = ready.status.isBlank() || ready.status == "active"
    if (!canRequest) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Недоступно", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Это объявление снято с публикации.", color = navy.copy(alpha = 0.7f))
            Spacer(Modifier.height(16.dp))
            PrimaryButton("Назад", onClick = onBack)
        }
        return
    }
    if (!FenvoliaStore.isLoggedIn()) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Нужен аккаунт", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Чтобы отправить заявку на бронирование, войдите.")
            Spacer(Modifier.height(16.dp))
            PrimaryButton("Назад", onClick = onBack)
        }
        return
    }
    // Nights are forced to at least one, so a same-day or reversed range still prices one day. For
    // example, 3 nights at 1250.4 gives 3751.2, which rounds to a total of 3751.
    val nights = nightsBetween(start, end).coerceAtLeast(1)
    val total = kotlin.math.round(nights * ready.pricePerDay).toInt()
    // This is recomputed on every recomposition from the current dates. It both disables
    // "Continue" and gates the submit on the second step.
    val error = FenvoliaStore.canBook(ready, start, end)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
    ) {
        TextButton(onClick = onBack, content = listingScreensLambda5)
        val bookTitle = if (step == 0) "Выберите даты" else if (ready.instantBook) "Мгновенная бронь" else "Заявка на бронирование"
        Text(bookTitle, color = navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Hint for the booking screen.
        AskHelper(AskPreset.Book, ready.id)
        Spacer(Modifier.height(8.dp))
        Text(ready.title, color = navy, fontWeight = FontWeight.SemiBold)
        Text(money(ready.pricePerDay, ready.currency) + " / день", color = teal)
        Spacer(Modifier.height(12.dp))
        if (step == 0) {
            OutlinedTextField(start, { start = it }, modifier = Modifier.fillMaxWidth(), label = listingScreensLambda6)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(end, { end = it }, modifier = Modifier.fillMaxWidth(), label = listingScreensLambda7)
            Spacer(Modifier.height(8.dp))
            // This is a set, so the grid can look up each day directly.
            val bookedSet = ready.unavailableDates.toSet()
            // A tap on a later day fills the end only while a start is set and the end is empty.
            // Any other tap starts a new range and clears the end. Dates are compared as strings,
            // so this order holds only for fixed-width, year-first date text.
            DayGrid(
                overlappingDates = bookedSet,
                bookingStart = start, bookingEnd = end,
                onDateClick = { d ->
                    if (start.isNotBlank() && d > start && end.isBlank()) end = d else { start = d; end = "" }
                },
            )
            if (ready.unavailableDates.isNotEmpty()) {
                Text("Серые дни закрыл владелец.", color = Color.Gray, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("$nights дн. · Итого ${money(total, ready.currency)}")
            if (error != null) Text(error, color = rose, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Продолжить", enabled = error == null) { step = 1 }
        } else {
            Text("Даты: $start — $end")
            Text("Итого: ${money(total, ready.currency)}", color = navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                message, { message = it }, modifier = Modifier.fillMaxWidth().height(120.dp),
                placeholder = listingScreensLambda8,
            )
            Spacer(Modifier.height(12.dp))
            SettlementNotice()
            Spacer(Modifier.height(12.dp))
            val cta = if (ready.instantBook) "Подтвердить сразу" else "Отправить заявку"
            PrimaryButton(
                cta,
                onClick = {
                    if (error == null) {
                        // Nothing happens on a null request, and the user stays on this screen.
                        // For instant booking, the new request is approved straight away before
                        // the chat opens, so the guest never waits on the owner.
                        val req = FenvoliaStore.createBookingRequest(ready, start, end, message)
                        if (req != null) {
                            if (ready.instantBook) FenvoliaStore.approveBookingRequest(req.id)
                            onChat(req.id)
                        }
                    }
                },
            )
        }
    }
}
