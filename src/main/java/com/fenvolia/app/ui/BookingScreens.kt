package com.fenvolia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.ui.theme.navy

// Shows a sign-in prompt when no account is logged in, otherwise the account's bookings.
@Composable fun BookingsScreen(onOpen: (String) -> Unit) {
    if (!FenvoliaStore.isLoggedIn()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Нужен аккаунт", color = navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Войдите, чтобы видеть заявки и договоры.")
        }
        // Returning here keeps a logged-out account from ever reading bookings.
        return
    }
    val mine = FenvoliaStore.myBookings()
    // Keyed on the listing ids, so hydration re-runs only when that set changes, not on every
    // recomposition.
    LaunchedEffect(mine.map { it.listingId }) { FenvoliaStore.hydrateSessionListings() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        ScreenTitle("Сделки", "Путь от заявки до возврата")
        // The first booking that needs action, or an empty id when there is none; the flag is true
        // for every role except "renter".
        AskHelper(AskPreset.Cabinet,
            activeBookingId = FenvoliaStore.crmNeedsAction(FenvoliaStore.role != "renter").firstOrNull()?.id.orEmpty(),
            compact = true)
        Spacer(Modifier.height(10.dp))
        // Items are keyed by booking id, so each row keeps its state when the list changes order.
        if (mine.isEmpty()) EmptyBox("Пока нет бронирований у этого аккаунта.")
        else LazyColumn(Modifier.padding(bottom = 88.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { items(mine, key = { it.id }) { BookingItem(it, onOpen) } }

    }
}

@Composable private fun BookingItem(booking: Booking, onOpen: (String) -> Unit) {
    val myRenterBooking = FenvoliaStore.role == "renter" && booking.renterId == FenvoliaStore.session?.id
    val session = FenvoliaStore.session
    // Under the "renter" or "joint" role the counterparty is the child or the pet owner, chosen by
    // clientType; any other role or client type falls back to the owner.
    val counterpartyId = when (FenvoliaStore.role to booking.clientType) {
        "renter" to "child" -> booking.childId
        "renter" to "pet" -> booking.petOwnerId
        "joint" to "child" -> booking.childId
        "joint" to "pet" -> booking.petOwnerId
        else -> booking.ownerId
    }
    val counterparty = FenvoliaStore.getUser(counterpartyId)
    val listing = FenvoliaStore.getListing(booking.listingId)
    // Renters see the first two letters of the listing title in upper case. Other roles see the
    // counterparty's initials, then the session's, then "?".
    val initials = if (FenvoliaStore.role == "renter") listing?.title?.take(2)?.uppercase() ?: "?" else counterparty?.initials ?: session?.initials ?: "?"

    val role = if (FenvoliaStore.role == "renter") "Объявление" else "Клиент"
    // Falls back to the raw listing or child id when the lookup finds nothing.
    val name = if (FenvoliaStore.role == "renter") listing?.title ?: booking.listingId else counterparty?.name ?: booking.childId
    val dateText = formatDateRangeShort(booking.start, booking.end)

    AppCard(onClick = { onOpen(booking.id) }) {
        Column {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text(booking.id, color = warmText, fontSize = 13.sp, fontWeight = FontWeight.Black)
                    Text(statusLabel(booking.status), color = statusColor(booking.status), fontSize = 13.sp, fontWeight = FontWeight.Black)
                }
                AvatarCircle(initials, Modifier.size(44.dp))
            }
            Spacer(Modifier.height(6.dp))
            InfoLine("$role: $name")
            InfoLine("Даты: $dateText")
            ListingMeta(booking)
            Text(booking.route("Клиент", "Гид", false), color = warmText, fontSize = 13.sp)
            if (FenvoliaStore.role != "renter") Text("Клиент: ${FenvoliaStore.rating(booking.renterId)} • Гид: ${FenvoliaStore.rating(booking.ownerId)}", color = berry, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The CRM action is hidden only when the role is "renter" and this booking's renter is
            // the signed-in account.
            if (!myRenterBooking) { Spacer(Modifier.height(6.dp)); CrmAction(booking.id) }
            Spacer(Modifier.height(4.dp))
            MessageThreadAction(booking.id)
        }
    }
}
