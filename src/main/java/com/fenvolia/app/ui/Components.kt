/*
 * Provides the shared Compose pieces the screens build from: styled buttons, titles, an
 * empty-state box, avatars, chips, booking status and deal-progress displays, listing cards, an AI
 * price card and a six-week day grid. Most of them only draw from their parameters and report taps
 * through callbacks. QuickCategoryChips is the exception: it reads and writes
 * FenvoliaStore.category directly, so tapping a chip changes the store's category.
 * PriceAdvisorCard keeps its own loading, answer and error state per listing id and runs
 * AiClient.price off the main thread. DayGrid and DealPath both rely on ordering: DayGrid compares
 * date strings, and DealPath compares step positions in dealSteps.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.AiClient
import com.fenvolia.app.data.BookingStatus
import com.fenvolia.app.data.CATEGORIES
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.iso
import com.fenvolia.app.data.jsonMoney
import com.fenvolia.app.data.label
import com.fenvolia.app.data.listingCover
import com.fenvolia.app.data.mediaUrl
import com.fenvolia.app.data.money
import com.fenvolia.app.ui.theme.Amber
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.MintDeep
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.Teal
import com.fenvolia.app.ui.theme.TealDark
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Shared UI pieces used across the screens.

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Full-width and 48dp tall, while GhostButton below takes only the width of its text.
    Button(
        onClick = onClick, enabled = enabled, shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = TealDark),
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) { Text(text, color = Color.White, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun GhostButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick, enabled = enabled, shape = CircleShape,
        border = BorderStroke(1.dp, Border), modifier = Modifier.height(44.dp),
    ) { Text(text, color = TealDark, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun ScreenTitle(title: String, subtitle: String? = null) {
    Column(Modifier.padding(top = 16.dp, bottom = 10.dp)) {
        Text(title, color = Navy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (subtitle != null) Text(subtitle, color = Muted, fontSize = 13.sp)
    }
}

@Composable
fun EmptyBox(text: String) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Border)) {
        Text(text, Modifier.padding(24.dp), color = Muted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** A round avatar: an image when [text] is a path or address, otherwise the text on a mint disc. */
@Composable
fun Avatar(text: String, size: Dp) {
    // The '/' test is the only switch: a value like "AB" draws initials on a disc, and anything
    // containing a slash (a relative path or a full URL) is resolved through mediaUrl and loaded
    // as an image.
    if (text.contains('/')) {
        AsyncImage(mediaUrl(text), null, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        Box(Modifier.size(size).clip(CircleShape).background(MintDeep), contentAlignment = Alignment.Center) {
            // The font scales with the disc: a 40dp avatar gets 16sp text (40 × 0.4).
            Text(text, color = TealDark, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.4f).sp)
        }
    }
}

@Composable
fun FenvoliaChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        Modifier.clip(CircleShape).clickable(onClick = onClick), shape = CircleShape,
        color = if (selected) TealDark else Color.White, border = BorderStroke(1.dp, if (selected) TealDark else Border),
    ) {
        Text(label, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = if (selected) Color.White else Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Category chips from CATEGORIES; tapping the selected one goes back to "all". */
@Composable
fun QuickCategoryChips(includeAll: Boolean = true) {
    // With includeAll false, the entry keyed "all" is dropped. A chip is selected exactly when its
    // key equals FenvoliaStore.category.
    CATEGORIES.filter { includeAll || it.first != "all" }.forEach { (key, label) ->
        FenvoliaChip(label, selected = FenvoliaStore.category == key) {
            // The tap toggles the category: tapping the current one resets it to "all", and
            // tapping "all" while it is already selected leaves it as "all".
            FenvoliaStore.category = if (FenvoliaStore.category == key) "all" else key
        }
    }
}

/**
 * Requested and Documents are amber, Signed and Active teal, and Completed dark teal. Every other
 * status, Unreturned included, falls to the else branch and is rose.
 */
private fun statusTint(status: BookingStatus): Color = when (status) {
    BookingStatus.Requested, BookingStatus.Documents -> Amber
    BookingStatus.Signed, BookingStatus.Active -> Teal
    BookingStatus.Completed -> TealDark
    else -> Rose
}

@Composable
fun StatusPill(status: BookingStatus) {
    // One tint serves both parts: it is used at 14% alpha for the pill background and at full
    // strength for the label.
    Text(
        status.label(),
        Modifier.clip(CircleShape).background(statusTint(status).copy(alpha = 0.14f)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = statusTint(status), fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun InfoLine(text: String) {
    Text(text, color = Navy.copy(alpha = 0.75f), fontSize = 13.sp)
}

/**
 * The list order defines the step indices 0–4 that DealPath compares against. Reordering it
 * changes which bars light, and it also moves the hard-coded Unreturned index 3.
 */
private val dealSteps = listOf(
    BookingStatus.Requested to "Заявка", BookingStatus.Documents to "Документы", BookingStatus.Signed to "Подпись",
    BookingStatus.Active to "Аренда", BookingStatus.Completed to "Возврат",
)

/** The deal lifecycle as a bar of steps up to [status]; [compact] drops the step names. */
@Composable
fun DealPath(status: BookingStatus, compact: Boolean = false) {
    // Off-path statuses (cancelled, rejected, ...) light no step; Unreturned stands at the rental step.
    val at = dealSteps.indexOfFirst { it.first == status }.let { if (status == BookingStatus.Unreturned) 3 else it }
    // Bars up to and including the current step are teal, and only the current step's name is
    // dark. For example, Signed gives at = 2, so three bars fill and "Подпись" is highlighted.
    // When at is -1, nothing fills and no name is highlighted.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        dealSteps.forEachIndexed { i, (_, name) ->
            Column(Modifier.weight(1f)) {
                Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(if (i <= at) Teal else Border))
                if (!compact) Text(name, color = if (i == at) TealDark else Muted, fontSize = 10.sp, maxLines = 1)
            }
        }
    }
}

@Composable
fun SettlementNotice() {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MintDeep) {
        Text(
            "Оплата и залог — напрямую между сторонами по договору. FENVOLIA не принимает платежи.",
            Modifier.padding(12.dp), color = TealDark, fontSize = 12.sp,
        )
    }
}

/** Catalog card: photo, title, price per day, city and rating; a tap opens the listing. */
@Composable
fun ListingPublicCard(listing: Listing, onClick: () -> Unit) {
    // The modifier clips to the same rounded shape as the Surface, so the click ripple stays
    // inside the rounded corners.
    Surface(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).clickable(onClick = onClick), shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column {
            AsyncImage(listingCover(listing), listing.title, Modifier.fillMaxWidth().aspectRatio(4f / 3f), contentScale = ContentScale.Crop)
            Column(Modifier.padding(10.dp)) {
                Text(listing.title, color = Navy, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("${money(listing.pricePerDay, listing.currency)} / день", color = TealDark, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(listing.city, color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The rating line appears only when the rating is above zero. It has one decimal,
                // so 4.56 shows as 4.6. The decimal separator follows the default locale.
                if (listing.rating > 0) Text("★ ${"%.1f".format(listing.rating)} · ${listing.reviewsCount}", color = Teal, fontSize = 12.sp)
            }
        }
    }
}

/** Small card for the recently viewed rail. */
@Composable
fun MiniListingCard(listing: Listing, onClick: () -> Unit) {
    Column(Modifier.width(140.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).clickable(onClick = onClick)) {
        AsyncImage(listingCover(listing), listing.title, Modifier.fillMaxWidth().height(90.dp), contentScale = ContentScale.Crop)
        Column(Modifier.padding(8.dp)) {
            Text(listing.title, color = Navy, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(money(listing.pricePerDay, listing.currency), color = TealDark, fontSize = 12.sp)
        }
    }
}

/** Asks the AI price advisor (AiClient.price) for this listing on demand. */
@Composable
fun PriceAdvisorCard(listing: Listing) {
    // All three states are keyed on listing.id. Showing a different listing resets the answer and
    // error instead of carrying over the previous listing's estimate.
    var loading by remember(listing.id) { mutableStateOf(false) }
    var answer by remember(listing.id) { mutableStateOf<String?>(null) }
    var error by remember(listing.id) { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so leaving the card cancels a request that is still
    // running.
    val scope = rememberCoroutineScope()
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White) {
        Column(Modifier.padding(14.dp)) {
            Text("Цена по рынку", color = Teal, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            answer?.let { Text(it, color = Navy, fontSize = 13.sp) }
            error?.let { Text(it, color = Rose, fontSize = 12.sp) }
            TextButton(enabled = !loading, onClick = {
                loading = true; error = null
                scope.launch {
                    try {
                        // The network call runs on the IO dispatcher, and the state updates
                        // afterwards happen back in the launching scope.
                        val r = AiClient.resultOf(withContext(Dispatchers.IO) { AiClient.price(listing) })
                        // Each amount is treated as missing when it is zero or below. The
                        // recommended line needs rec > 0, and the range line needs both bounds
                        // above zero. For example, rec 1500 with max 2000 but min 0 yields only
                        // the recommended line plus the summary. When all three parts are absent,
                        // "Нет оценки" is shown.
                        val low = jsonMoney(r, "min"); val high = jsonMoney(r, "max"); val rec = jsonMoney(r, "recommended")
                        answer = listOfNotNull(
                            if (rec > 0) "Ориентир: ${money(rec, listing.currency)} / день" else null,
                            if (low > 0 && high > 0) "Диапазон: ${money(low, listing.currency)} — ${money(high, listing.currency)}" else null,
                            AiClient.clean(r, "summary").ifBlank { null },
                        ).joinToString("\n").ifBlank { "Нет оценки" }
                    } catch (e: Exception) {
                        // An exception without a message falls back to a fixed text. The finally
                        // block clears loading on both paths, so the button is always re-enabled.
                        error = e.message ?: "Не удалось оценить цену"
                    } finally { loading = false }
                }
            }) { Text(if (loading) "Считаем…" else "Оценить цену с AI", color = TealDark) }
        }
    }
}

/**
 * Six weeks of days from today, seven to a row. Days in [overlappingDates] are grey; the start and
 * end are filled and the days between them tinted. Dates are ISO strings.
 */
@Composable
fun DayGrid(overlappingDates: Set<String>, bookingStart: String, bookingEnd: String, onDateClick: (String) -> Unit) {
    // The grid always starts at today's date, not at the start of a week, so the first cell can be
    // any weekday. It covers 42 days, split into 6 rows of 7.
    val today = LocalDate.now()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        (0L until 42L).map { today.plusDays(it) }.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                week.forEach { day ->
                    val d = iso(day)
                    // The start and end days are matched by string equality, and this check wins
                    // over every other shading. A start or end day that is also in
                    // overlappingDates is still drawn filled.
                    val edge = d == bookingStart || d == bookingEnd
                    // The in-between tint needs both bounds to be set, so a start alone tints
                    // nothing. The check uses string comparison, which orders correctly only for
                    // fixed-width year-month-day strings.
                    val inside = bookingStart.isNotBlank() && bookingEnd.isNotBlank() && d > bookingStart && d < bookingEnd
                    // Backgrounds take precedence in this order: edge, then inside, then
                    // overlapping, then plain white. An overlapping day that falls inside the
                    // range gets the mint background.
                    val bg = when { edge -> TealDark; inside -> MintDeep; d in overlappingDates -> Color(0xFFE5E7EB); else -> Color.White }
                    // Every cell is clickable, grey ones included. Deciding what a tap on a taken
                    // day means is left to onDateClick.
                    Box(
                        Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(bg).clickable { onDateClick(d) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The text color follows its own order: edge days are white, overlapping
                        // days grey, and the rest navy. An overlapping day inside the range
                        // therefore shows grey text on mint.
                        Text("${day.dayOfMonth}", color = if (edge) Color.White else if (d in overlappingDates) Color.Gray else Navy, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
