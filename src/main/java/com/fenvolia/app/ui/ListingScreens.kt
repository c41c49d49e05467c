/*
 * Renders a listing's detail page and its booking flow in Jetpack Compose, reading listings,
 * people, reviews and session data from FenvoliaStore each time the composables run. ListingScreen
 * asks the store to load the listing and shows a loading text until it exists, then records a view
 * once. It shows photos, a price that can switch to USD using a rates table fetched on demand, the
 * owner card, reviews with owner replies, similar listings, and a bottom bar that depends on
 * ownership and status. BookScreen first checks, in order, that the user is not the owner, that
 * the listing is active and that the user is logged in. It then runs two steps: pick dates checked
 * by canBook, then send a message that creates the booking, confirmed at once for instant-book
 * listings.
 */
package com.fenvolia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.FxTable
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.defaultEnd
import com.fenvolia.app.data.defaultStart
import com.fenvolia.app.data.formatDistanceKm
import com.fenvolia.app.data.listingCover
import com.fenvolia.app.data.listingDistanceKm
import com.fenvolia.app.data.localToUsd
import com.fenvolia.app.data.mediaUrl
import com.fenvolia.app.data.money
import com.fenvolia.app.data.nightsBetween
import com.fenvolia.app.ui.theme.MintDeep
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.Teal
import com.fenvolia.app.ui.theme.TealDark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ListingScreen(
    listingId: String,
    onBack: () -> Unit,
    onBook: (String) -> Unit,
    onOwnerProfile: (String) -> Unit,
    onAssistant: (String) -> Unit = {},
    onChat: (String) -> Unit = {},
    onEdit: (String) -> Unit = {},
    onOpenListing: (String) -> Unit = {},
) {
    // Index of the shown photo. It is not keyed on listingId, so it can outlive a listing change;
    // the getOrNull lookup below falls back to the cover when the index is past the end of the
    // list.
    val photo = remember { mutableIntStateOf(0) }
    val scroll = rememberScrollState()
    // This is null until the store holds the listing, and the early return below shows a loading
    // text meanwhile.
    val listing = FenvoliaStore.listing(listingId)
    // Keyed on listingId, so the load request runs once per id rather than on every recomposition.
    LaunchedEffect(listingId) { FenvoliaStore.ensureListing(listingId) }
    // Keyed on listing?.id, so this runs again when the listing goes from null to loaded. While
    // the listing is null the let skips the call. Example: the first pass has key null and records
    // nothing; after loading, the key becomes the id, the effect restarts and records one view.
    LaunchedEffect(listing?.id) { listing?.let { FenvoliaStore.recordListingView(listingId) } }
    if (listing == null) { Text("Загружаем объявление…", Modifier.padding(24.dp), color = Navy); return }
    val owner = FenvoliaStore.person(listing.ownerId)
    val mine = listing.ownerId == FenvoliaStore.userId
    val liked = FenvoliaStore.isFavorite(listing.id)
    // If images is empty, the single image field is used instead. Blank entries become the
    // generated cover and the others go through mediaUrl. Example: images [] and image "" give
    // listOf(""), which becomes [cover].
    val photos = listing.images.ifEmpty { listOf(listing.image) }.map { if (it.isBlank()) listingCover(listing) else mediaUrl(it) }.ifEmpty { listOf(listingCover(listing)) }
    val reviews = FenvoliaStore.listingReviews(listing.id)
    // Долларовая пара из локальной валюты по курсу (null → рисуем просто listing.pricePerDay).
    val showUsd = remember(listing.id) { mutableStateOf(false) }
    val fx = remember(listing.id) { mutableStateOf<FxTable?>(null) }
    val fxScope = rememberCoroutineScope()
    // This runs on every pass, including while the rates are still loading. Wherever it is null,
    // the price text falls back to the local amount and currency.
    val usdPerDay = if (showUsd.value) localToUsd(listing.pricePerDay, listing.currency, fx.value) else null
    val usdDeposit = if (showUsd.value) localToUsd(listing.deposit, listing.currency, fx.value) else null
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling content all height left over after the bottom bar, which
        // keeps the bar pinned below it.
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(16.dp)) {
            // Photo strip
            Box {
                AsyncImage(
                    model = photos.getOrNull(photo.value) ?: listingCover(listing),
                    contentDescription = listing.title,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 11f).clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )
                // The back and favourite controls sit over the top corners of the image. The heart
                // reads liked from the store on each pass, so it flips once toggleFavorite changes
                // the store's value.
                Text("←", modifier = Modifier.align(Alignment.TopStart).padding(10.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.9f)).clickable { onBack() }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Navy, fontWeight = FontWeight.SemiBold)
                Text(if (liked) "♥" else "♡",
                    modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.9f)).clickable { FenvoliaStore.toggleFavorite(listing.id) }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (liked) Rose else Navy)
                // Dots appear only when there are at least two photos. The selected dot gets 8dp
                // of horizontal padding against 3dp for the others, which makes it wider, and
                // tapping a dot sets the photo index.
                if (photos.size > 1) {
                    Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        photos.forEachIndexed { i, _ ->
                            Box(Modifier.height(6.dp).clip(CircleShape)
                                .background(if (i == photo.value) Color.White else Color.White.copy(alpha = 0.5f))
                                .clickable { photo.value = i }.padding(horizontal = if (i == photo.value) 8.dp else 3.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(listing.title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Navy)
            // km can be null, and then the location line below drops the distance prefix and shows
            // only the place.
            val km = listingDistanceKm(listing, FenvoliaStore.originLat, FenvoliaStore.originLng)
            // The district is appended only when it is non-blank and differs from the city.
            // Example: city "Tbilisi" with district "Tbilisi" shows just "Tbilisi"; with district
            // "Vake" it shows "Tbilisi, Vake".
            val locLabel = listing.city + if (listing.district.isNotBlank() && listing.district != listing.city) ", ${listing.district}" else ""
            Text(
                if (usdPerDay != null) money(usdPerDay, "USD") else money(listing.pricePerDay, listing.currency),
                color = Navy, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold,
            )
            Text("/ день", color = Color.Gray, fontSize = 12.sp)
            // Переключатель показа цены в USD; курс подгружается при первом включении.
            Spacer(Modifier.height(8.dp))
            // The label reads "USD" when the listing is already in USD or the toggle is off;
            // otherwise it offers the way back to the source currency. A tap always flips showUsd,
            // even for USD listings.
            Text(if (listing.currency.equals("USD", ignoreCase = true) || !showUsd.value) "USD" else "Исходная валюта",
                Modifier.clip(CircleShape).background(Color(0xFFEEF1F2)).clickable {
                    showUsd.value = !showUsd.value
                    // The fetch starts only when switching on with no cached table. If liveFx
                    // returns null, fx stays null, prices stay local, and the next switch-on tries
                    // again. fxScope belongs to this composition, so leaving the screen cancels a
                    // pending fetch.
                    if (showUsd.value && fx.value == null) fxScope.launch { fx.value = FenvoliaStore.liveFx() }
                }.padding(horizontal = 10.dp, vertical = 4.dp), color = Navy, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // The deposit line appears only for a positive deposit and is converted under the same
            // rule as the daily price.
            if (listing.deposit > 0) Text("Залог ${if (usdDeposit != null) money(usdDeposit, "USD") else money(listing.deposit, listing.currency)}", color = Color.Gray, fontSize = 13.sp)
            Text((if (km != null) formatDistanceKm(km) + " · " else "") + locLabel, color = Color.Gray, fontSize = 13.sp)
            if (listing.instantBook) Text("Сразу в договор", Modifier.clip(CircleShape).background(MintDeep).padding(horizontal = 8.dp, vertical = 3.dp), color = TealDark, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            // The average is formatted to one decimal with the default locale, so the separator
            // may be a comma. Example: ratings 5, 4, 4 average 4.333 and show as "4.3".
            Text(if (reviews.isEmpty()) "Текстовых отзывов пока нет" else "★ ${"%.1f".format(reviews.map { it.rating }.average())} · ${reviews.size} отзывов",
                color = Teal, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // Owner card
            Surface(Modifier.clickable { onOwnerProfile(listing.ownerId) }, shape = RoundedCornerShape(20.dp), color = Color.White) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // With no owner record there is no avatar, the name falls back to a generic
                    // label, and the rating shows "0".
                    if (owner != null) Avatar(owner.avatar, 48.dp)
                    Column {
                        Text(owner?.name ?: "Владелец", color = Navy, fontWeight = FontWeight.SemiBold)
                        // A positive landlordRating is shown as it is; zero, a negative value or a
                        // missing owner all show "0".
                        Text("Рейтинг арендодателя ${owner?.landlordRating?.let { if (it > 0) it else "0" } ?: "0"}", color = Color.Gray, fontSize = 12.sp)
                        Text("Открыть профиль", color = Teal, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(listing.description, color = Navy.copy(alpha = 0.8f), fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(8.dp))
            listing.specs.forEach { s -> Text("${s.label}: ${s.value}", color = Navy.copy(alpha = 0.7f), fontSize = 13.sp) }
            listing.terms.forEach { t -> Text("• $t", color = Navy.copy(alpha = 0.7f), fontSize = 13.sp) }
            if (listing.views > 0) Text("${listing.views} просмотров в контуре", color = Color.Gray, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            PriceAdvisorCard(listing)
            // Владелец на своём объявлении: редактировать.
            if (mine) { Spacer(Modifier.height(8.dp)); GhostButton("Редактировать объявление") { onEdit(listing.id) } }
            // Публичные отзывы о юните (с ответами владельца).
            if (reviews.isNotEmpty()) { Spacer(Modifier.height(12.dp)); Text("Отзывы", color = Navy, fontWeight = FontWeight.SemiBold)
                // The draft reply is remembered per position and keyed on rv.id, so the draft is
                // dropped when a different review takes that position in the list.
                reviews.forEach { rv -> val who = FenvoliaStore.person(rv.authorId); val replying = remember(rv.id) { mutableStateOf("") }
                    Surface(Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(16.dp), color = Color.White) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${who?.name ?: "Гость"} · ${"★".repeat(rv.rating)}", color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(rv.text, color = Navy.copy(alpha = 0.8f), fontSize = 13.sp)
                            rv.reply?.let { Text("Ответ владельца: ${it.text}", color = Teal, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                            // Only the listing's owner sees the reply box, and only on reviews
                            // that have no reply yet.
                            if (mine && rv.reply == null) { OutlinedTextField(replying.value, { replying.value = it }, Modifier.fillMaxWidth().padding(top = 6.dp), label = { Text("Ответ на отзыв") })
                                // The button is disabled for blank text, and the draft is cleared
                                // only when replyReview returns true, so on failure the typed text
                                // stays in place for another try.
                                TextButton({ if (FenvoliaStore.replyReview(rv.id, replying.value)) replying.value = "" }, enabled = replying.value.isNotBlank()) { Text("Ответить арендатору") }
                            }
                        }
                    }
                }
            }
            // Похожие юниты.
            val similar = FenvoliaStore.similarListings(listing)
            if (similar.isNotEmpty()) { Spacer(Modifier.height(12.dp)); Text("Похожие юниты", color = Navy, fontWeight = FontWeight.SemiBold)
                similar.forEach { sl -> Surface(Modifier.fillMaxWidth().padding(top = 6.dp).clickable { onOpenListing(sl.id) }, shape = RoundedCornerShape(16.dp), color = Color.White) {
                    Column(Modifier.padding(12.dp)) { Text(sl.title, color = Navy, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("${money(sl.pricePerDay, sl.currency)} / день · ${sl.city}", color = Color.Gray, fontSize = 12.sp) } } }
            }
            Spacer(Modifier.height(12.dp))
            GhostButton("Спросить AI об этом юните") { onAssistant(listing.id) }; Spacer(Modifier.height(24.dp))
        }

        // The listing counts as bookable when its status is blank or exactly "active"; BookScreen
        // applies the same rule before offering a request.
        val bookable = listing.status.isBlank() || listing.status == "active"
        // Свой юнит — не показываем кнопки бронирования/чата.
        if (mine) {
            // The owner gets a single button that goes back instead of the chat and booking
            // actions.
            Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 6.dp) {
                Column(Modifier.padding(12.dp)) { GhostButton("Это ваше объявление") { onBack() } }
            }
        } else if (!bookable) {
            Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 6.dp) {
                Text("Это объявление архивировано.", Modifier.padding(14.dp), color = Color.Gray, fontSize = 12.sp)
            }
        } else Surface(Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 8.dp) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.padding(end = 4.dp)) { Text(if (usdPerDay != null) money(usdPerDay, "USD") else money(listing.pricePerDay, listing.currency), color = Navy, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold); Text("/ день", color = Color.Gray, fontSize = 11.sp) }
                // A logged-out user only gets a snack message. Otherwise the store returns a
                // conversation id, and navigation happens only when that id is non-blank.
                val chatWith = {
                    if (!FenvoliaStore.isLoggedIn) FenvoliaStore.setSnack("Войдите, чтобы написать владельцу")
                    else { val cid = FenvoliaStore.openConversation(listing.ownerId, listing.id); if (cid.isNotBlank()) onChat(cid) }
                }
                OutlinedButton(onClick = { chatWith() }, shape = CircleShape, modifier = Modifier.weight(1f).height(48.dp)) { Text("Написать") }
                Button({ onBook(listing.id) }, shape = CircleShape, colors = ButtonDefaults.buttonColors(containerColor = TealDark), modifier = Modifier.weight(1f).height(48.dp)) { Text(listing.bookingLabel()) }
            }
        }
    }
}


// State accessors for the photo index, the USD toggle, the exchange-rate table and the reply
// text, plus the click handlers that the listing screen passes to its buttons and cards.

private fun setPhoto(photo: MutableIntState, index: Int) {
    // Together with getPhoto, this wraps direct reads and writes of the photo index held by the
    // screen.
    photo.intValue = index
}

private fun getPhoto(photo: MutableIntState): Int = photo.intValue

private fun isShowUsd(showUsd: MutableState<Boolean>): Boolean = showUsd.value

private fun setShowUsd(showUsd: MutableState<Boolean>, value: Boolean) {
    showUsd.value = value
}

private fun getFx(fx: MutableState<FxTable?>): FxTable? = fx.value

private fun setFx(fx: MutableState<FxTable?>, table: FxTable?) {
    fx.value = table
}

/**
 * The arguments are reordered to match setPhoto, so callers pass the index first.
 */
private fun selectPhoto(index: Int, photo: MutableIntState) {
    setPhoto(photo, index)
}

/**
 * Toggles the USD price: listings already priced in USD only get a snack, an active toggle is
 * switched off, otherwise the exchange rates are loaded and the toggle is switched on.
 */
private fun onUsdToggle(
    listing: Listing,
    fxScope: CoroutineScope,
    showUsd: MutableState<Boolean>,
    fx: MutableState<FxTable?>,
) {
    // A USD-priced listing only gets a snack message, and neither showUsd nor fx is touched.
    if (listing.currency.equals("USD", ignoreCase = true)) {
        FenvoliaStore.setSnack("Цена уже в долларах США")
        return
    }
    // Switching off needs no network call and keeps the cached table.
    if (isShowUsd(showUsd)) {
        setShowUsd(showUsd, false)
        return
    }
    // This version fetches rates on every switch-on, ignoring any cached table, and turns the
    // toggle on only after a non-null table arrives. A null result leaves the toggle off and shows
    // a snack message.
    fxScope.launch {
        val table = FenvoliaStore.liveFx()
        if (table != null) {
            setFx(fx, table)
            setShowUsd(showUsd, true)
        } else {
            FenvoliaStore.setSnack("Курс валют недоступен")
        }
    }
}

/**
 * This and the other click helpers below forward the owner id or a listing id to the given
 * callback.
 */
private fun onOwnerClick(onOwner: (String) -> Unit, listing: Listing) {
    onOwner(listing.ownerId)
}

private fun onEditClick(onEdit: (String) -> Unit, listing: Listing) {
    onEdit(listing.id)
}

/**
 * Together with setReplyText, this reads and writes a review's draft reply text.
 */
private fun getReplyText(replyText: MutableState<String>): String = replyText.value

private fun setReplyText(replyText: MutableState<String>, s: String) {
    replyText.value = s
}

private fun onListingClick(onListing: (String) -> Unit, other: Listing) {
    onListing(other.id)
}

private fun onAskAiClick(onAskAi: (String) -> Unit, listing: Listing) {
    onAskAi(listing.id)
}

// Booking screen for a listing: owner, unavailable and logged-out states, then date selection
// followed by the request or instant-booking step.
@Composable
fun BookScreen(listingId: String, onBack: () -> Unit, onCreated: (String) -> Unit, onOpenChat: (String) -> Unit = {}) {
    val listing = FenvoliaStore.listing(listingId)
    // start and end are kept as strings, and the date grid compares them as strings. That matches
    // calendar order only when they are zero-padded and year-first.
    var start by remember { mutableStateOf(defaultStart()) }
    var end by remember { mutableStateOf(defaultEnd()) }
    var message by remember { mutableStateOf("") }
    // Step 0 shows date selection, and any other value shows the message and confirm step. The
    // step is not keyed on listingId.
    var step by remember { mutableStateOf(0) }
    val scroll = rememberScrollState()
    // The gates run in a fixed order: missing listing, own listing, inactive status, then logged
    // out. Each returns before any date state is used.
    if (listing == null) { Text("Объявление не найдено"); return }
    if (listing.ownerId == FenvoliaStore.userId) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Это ваш юнит", color = Navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Арендодатель не бронирует собственное объявление.", color = Navy.copy(alpha = 0.7f))
            Spacer(Modifier.height(16.dp))
            PrimaryButton("К объявлению", onClick = onBack)
        }
        return
    }
    val canRequest = listing.status.isBlank() || listing.status == "active"
    if (!canRequest) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Недоступно", color = Navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Это объявление снято с публикации.", color = Navy.copy(alpha = 0.7f))
            Spacer(Modifier.height(16.dp))
            PrimaryButton("Назад", onClick = onBack)
        }
        return
    }
    if (!FenvoliaStore.isLoggedIn) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text("Нужен аккаунт", color = Navy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Чтобы отправить заявку на бронирование, войдите.")
            Spacer(Modifier.height(16.dp))
            PrimaryButton("Назад", onClick = onBack)
        }
        return
    }
    // When nightsBetween gives zero or a negative count, one night is still charged, so the total
    // is never zero for a positive price.
    val nights = nightsBetween(start, end).coerceAtLeast(1)
    // kotlin.math.round rounds halves to the even neighbour. Example: 3 nights at 33.4 give 100.2,
    // which becomes 100; 2 nights at 12.25 give 24.5, which becomes 24.
    val total = kotlin.math.round(nights * listing.pricePerDay).toInt()
    // This is recomputed on every pass. A non-null message is shown in red, disables Continue, and
    // blocks createBooking on the second step.
    val error = FenvoliaStore.canBook(listing, start, end)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
    ) {
        TextButton(onClick = onBack, content = bookingFormBack)
        val bookTitle = if (step == 0) "Выберите даты" else if (listing.instantBook) "Мгновенная бронь" else "Заявка на бронирование"
        Text(bookTitle, color = Navy, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Hint for the booking screen.
        AskHelper(AskPreset.Book, listing.id)
        Spacer(Modifier.height(8.dp))
        Text(listing.title, color = Navy, fontWeight = FontWeight.SemiBold)
        Text(money(listing.pricePerDay, listing.currency) + " / день", color = Teal)
        Spacer(Modifier.height(12.dp))
        if (step == 0) {
            OutlinedTextField(start, { start = it }, modifier = Modifier.fillMaxWidth(), label = bookingFormStartLabel)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(end, { end = it }, modifier = Modifier.fillMaxWidth(), label = bookingFormEndLabel)
            Spacer(Modifier.height(8.dp))
            // Days the owner closed and days held by the store's busy deals are merged into one
            // set for the grid.
            val bookedSet = listing.unavailableDates.toSet() + FenvoliaStore.busyDealDates(listing.id)
            DayGrid(
                overlappingDates = bookedSet,
                bookingStart = start, bookingEnd = end,
                onDateClick = { d ->
                    if (start.isNotBlank() && d > start && end.isBlank()) end = d else { start = d; end = "" }
                },
            )
            if (listing.unavailableDates.isNotEmpty()) {
                Text("Серые дни закрыл владелец.", color = Color.Gray, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            // The night count and the total come from the clamped nights above, in the listing's
            // own currency.
            Text("$nights дн. · Итого ${money(total, listing.currency)}")
            if (error != null) Text(error, color = Rose, fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // The move to step 1 is allowed only while canBook reports no error, and step 1
            // re-checks error before creating the booking.
            PrimaryButton("Продолжить", enabled = error == null) { step = 1 }
        } else {
            Text("Даты: $start — $end")
            Text("Итого: ${money(total, listing.currency)}", color = Navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                message, { message = it }, modifier = Modifier.fillMaxWidth().height(120.dp),
                placeholder = bookingFormMessagePlaceholder,
            )
            Spacer(Modifier.height(12.dp))
            SettlementNotice()
            Spacer(Modifier.height(12.dp))
            val cta = if (listing.instantBook) "Подтвердить сразу" else "Отправить заявку"
            PrimaryButton(
                cta,
                onClick = {
                    if (error == null) {
                        // Nothing happens on a null request, and the user stays on this screen.
                        // For instant booking, the new request is approved straight away before
                        // the booking opens, so the guest never waits on the owner.
                        val req = FenvoliaStore.createBooking(listing.id, start, end, message)
                        if (req != null) {
                            // The result of confirm is not checked, so navigation to the new
                            // request happens either way.
                            if (listing.instantBook) FenvoliaStore.confirm(req.id)
                            onCreated(req.id)
                        }
                    }
                },
            )
        }
        Spacer(Modifier.height(8.dp))
        // The conversation id goes straight to onOpenChat. This button is reached only past the
        // login gate above.
        GhostButton("Написать владельцу") { onOpenChat(FenvoliaStore.openConversation(listing.ownerId, listing.id)) }
    }
}
