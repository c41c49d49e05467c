/*
 * Builds the owner-side screens: creating a listing by hand or with the AI assistant, editing it,
 * the owner's own listings, the map and the availability calendar. Form state lives in a
 * ListingDraft whose fields are Compose state. DraftForm edits those fields, uploads photos
 * through ContourClient, and appends the returned URLs to the draft. publish then passes the
 * trimmed values to FenvoliaStore.publishListing. On the assistant screen, analyzeDraft and
 * suggestPrice write AI results back into the same draft behind a single busy flag. Editing sends
 * a JSON patch to updateListing, and the calendar merges deal-held days with owner-closed days,
 * sending each tap either to the deal or to toggleListingDate.
 */
package com.fenvolia.app.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fenvolia.app.data.AiClient
import com.fenvolia.app.data.Booking
import com.fenvolia.app.data.CATEGORIES
import com.fenvolia.app.data.ContourClient
import com.fenvolia.app.data.FenvoliaStore
import com.fenvolia.app.data.Listing
import com.fenvolia.app.data.bookingHoldEnd
import com.fenvolia.app.data.cityPlace
import com.fenvolia.app.data.hasGeoPin
import com.fenvolia.app.data.hasLocationPermission
import com.fenvolia.app.data.iso
import com.fenvolia.app.data.jsonMoney
import com.fenvolia.app.data.lastKnownLocation
import com.fenvolia.app.data.loadMapCatalog
import com.fenvolia.app.data.mediaUrl
import com.fenvolia.app.ui.theme.Border
import com.fenvolia.app.ui.theme.Muted
import com.fenvolia.app.ui.theme.Navy
import com.fenvolia.app.ui.theme.Rose
import com.fenvolia.app.ui.theme.TealDark
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A new listing's fields, as FenvoliaStore.publishListing takes them. */
private class ListingDraft {
    /**
     * Every field is mutableStateOf, so the form recomposes as the draft changes and callers can
     * read the draft directly.
     */
    var title by mutableStateOf("")
    var category by mutableStateOf("")
    var brand by mutableStateOf("")
    var model by mutableStateOf("")
    /**
     * Kept as text. The form allows only digits, and publish turns an empty or unparseable value
     * into 0.
     */
    var price by mutableStateOf("")
    var city by mutableStateOf("")
    var description by mutableStateOf("")
    var photos by mutableStateOf(listOf<String>())
    /**
     * Holds the date strings the owner tapped in the day grid. publish sends them as a list.
     */
    var closed by mutableStateOf(setOf<String>())
    var instant by mutableStateOf(false)
    /**
     * Null means no point was picked, and publish then sends 0.0 for both coordinates.
     */
    var pin by mutableStateOf<Pair<Double, Double>?>(null)
    /**
     * True while a photo upload is running. It disables the media buttons and the publish and
     * analyze buttons.
     */
    var uploading by mutableStateOf(false)

    /** The store's refusals show as its snack and give null. */
    fun publish(): Listing? = FenvoliaStore.publishListing(
        title.trim(), category, brand.trim(), model.trim(), price.toIntOrNull() ?: 0, city, description.trim(),
        photos, closed.toList(), instant, pin?.first ?: 0.0, pin?.second ?: 0.0,
    )
}

/**
 * The 3dp vertical padding is added on top of whatever modifier the caller passes. The default
 * fills the width, while callers inside a Row pass a weight instead.
 */
@Composable
private fun Field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), minLines: Int = 1, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, modifier.padding(vertical = 3.dp), label = { Text(label) }, minLines = minLines)

/** The device's last fix as the geo pin, asking for location permission first when it is missing. */
@Composable
private fun rememberPinPicker(onPin: (Double, Double) -> Unit): () -> Unit {
    val context = LocalContext.current
    // When there is no fix, the user gets a snack instead of a pin, and onPin is not called.
    val usePin = { lastKnownLocation(context)?.let { onPin(it.first, it.second) } ?: FenvoliaStore.setSnack("Нет геопозиции. Включите GPS и разрешите доступ.") }
    // Granting either fine or coarse location is enough for the result handler to try the last
    // known fix.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) usePin() else FenvoliaStore.setSnack("Нужно разрешение на геопозицию")
    }
    // Permission is checked when the user taps, not when the picker is created, so access granted
    // later in system settings is picked up on the next tap.
    return { if (hasLocationPermission(context)) usePin() else launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
}

@Composable
private fun PinLine(pin: Pair<Double, Double>?, onPin: (Double, Double) -> Unit) {
    val pick = rememberPinPicker(onPin)
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = pick) { Text("📍 Точка по геопозиции", color = TealDark) }
        // The pin is shown to four decimal places only when one is set.
        pin?.let { Text("%.4f, %.4f".format(it.first, it.second), color = Muted, fontSize = 12.sp) }
    }
}

@Composable
private fun InstantLine(checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked, onChange)
        Text("Мгновенное бронирование", Modifier.padding(start = 10.dp), color = Navy, fontSize = 14.sp)
    }
}

/** Photos (camera or gallery, uploaded to the portal), the fields, closed days, instant booking and the pin. */
@Composable
private fun DraftForm(draft: ListingDraft) {
    val scope = rememberCoroutineScope()
    // The flag is raised before the coroutine starts, so the buttons are disabled at once. Each
    // successful upload appends its URL, keeping the photos in upload order.
    val media = rememberPhoneMedia(imagesOnly = true, onJpeg = { jpeg ->
        draft.uploading = true
        scope.launch {
            try {
                val url = withContext(Dispatchers.IO) { ContourClient.uploadPhoto(FenvoliaStore.portalUrl, jpeg, FenvoliaStore.sessionToken) }
                draft.photos = draft.photos + url
            } catch (_: Exception) {
                FenvoliaStore.setSnack("Не удалось загрузить фото")
            } finally { draft.uploading = false }
        }
    })
    Column {
        Text(if (draft.uploading) "Загружаем фото…" else "Фото: ${draft.photos.size}", color = Navy, fontWeight = FontWeight.SemiBold)
        // The thumbnail strip appears only once there is at least one photo. Each entry is
        // resolved through mediaUrl before loading.
        if (draft.photos.isNotEmpty()) Row(Modifier.padding(top = 6.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            draft.photos.forEach { AsyncImage(mediaUrl(it), null, Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop) }
        }
        // Only images are offered here (no files), and the buttons stay disabled while an upload
        // is in flight, so uploads run one at a time.
        PhoneMediaButtons(media, enabled = !draft.uploading, showFiles = false)
        Field("Название", draft.title) { draft.title = it }
        Text("Категория", Modifier.padding(vertical = 6.dp), color = Muted, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The "all" key is excluded. Tapping a chip replaces the category, and tapping the
            // selected chip again does not clear it.
            CATEGORIES.filter { it.first != "all" }.forEach { (key, label) -> FenvoliaChip(label, draft.category == key) { draft.category = key } }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Бренд", draft.brand, Modifier.weight(1f)) { draft.brand = it }
            Field("Модель", draft.model, Modifier.weight(1f)) { draft.model = it }
        }
        // Non-digits are stripped, so typing "1 500" stores "1500".
        Field("Цена за день, ₽", draft.price) { draft.price = it.filter(Char::isDigit) }
        Field("Город, район", draft.city) { draft.city = it }
        Field("Описание", draft.description, minLines = 3) { draft.description = it }
        Text("Закрытые дни — нажмите день", Modifier.padding(vertical = 8.dp), color = Muted, fontSize = 13.sp)
        // With empty start and end, the grid only shades closed days grey. A tap adds the day to
        // the set or removes it if already present.
        DayGrid(draft.closed, "", "") { d -> draft.closed = if (d in draft.closed) draft.closed - d else draft.closed + d }
        Spacer(Modifier.height(8.dp))
        InstantLine(draft.instant) { draft.instant = it }
        PinLine(draft.pin) { lat, lng -> draft.pin = lat to lng }
    }
}

@Composable
fun CreateListingScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    // The draft is remembered without a key, so it survives recomposition. It is a separate object
    // from the one on the assistant screen.
    val draft = remember { ListingDraft() }
    val go = LocalRootGo.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        ScreenTitle("Сдать вещь", "После публикации объявление уйдёт на модерацию")
        if (!FenvoliaStore.isLoggedIn) {
            EmptyBox("Войдите, чтобы сдать вещь в аренду.")
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Войти", onClick = onBack)
            return@Column
        }
        // Opening the assistant does not carry this draft over; the assistant starts from its own
        // empty draft.
        TextButton(onClick = { go("assistant") }) { Text("✨ Заполнить с AI-ассистентом", color = TealDark) }
        FadeUp { DraftForm(draft) }
        Spacer(Modifier.height(12.dp))
        PrimaryButton(if (draft.uploading) "Загружаем фото…" else "Опубликовать", enabled = !draft.uploading) {
            // onCreated runs only when the store accepted the listing and returned it. When
            // publish gives null, the form stays as it is.
            draft.publish()?.let { onCreated(it.id) }
        }
        Spacer(Modifier.height(16.dp))
        AskHelper(AskPreset.Listings)
        Spacer(Modifier.height(24.dp))
    }
}

/** Sends the photos and fields to the AI analysis and fills the draft with what comes back. */
private suspend fun analyzeDraft(d: ListingDraft): String = try {
    // Photo paths are resolved to full URLs before being sent, and a missing user id is sent as an
    // empty string.
    val r = withContext(Dispatchers.IO) {
        AiClient.analyzeListing(FenvoliaStore.userId.orEmpty(), d.photos.map(::mediaUrl), d.category, d.city, d.brand, d.model, d.title)
    }
    // Each field is overwritten only when the AI returned a usable value, so fields the AI left
    // blank keep what the user typed.
    AiClient.clean(r, "title").takeIf { it.isNotBlank() }?.let { d.title = it }
    // A returned category is accepted only if it is a known key other than "all". Anything else
    // leaves the current choice.
    AiClient.clean(r, "category").takeIf { c -> c != "all" && CATEGORIES.any { it.first == c } }?.let { d.category = it }
    AiClient.clean(r, "description").takeIf { it.isNotBlank() }?.let { d.description = it }
    // The day price is rounded to whole units, so 1499.6 becomes "1500".
    jsonMoney(r, "pricePerDay").takeIf { it > 0 }?.let { d.price = it.roundToInt().toString() }
    "Черновик заполнен AI — проверьте поля"
} catch (e: Exception) {
    // Any exception turns into a note string, so the caller's coroutine always gets a message and
    // can clear its busy flag.
    e.message ?: "AI недоступен"
}

/** Asks the AI price advisor for the draft's day price and puts it into the price field. */
private suspend fun suggestPrice(d: ListingDraft): String = try {
    // A temporary Listing is built from the draft for the price advisor. Only the part of the city
    // line before the first comma is used, so "City, district" becomes "City".
    val listing = Listing(
        id = "", title = d.title, category = d.category, subcategory = "", brand = d.brand, model = d.model, pricePerDay = 0.0,
        city = d.city.split(",").first().trim(), district = "", distanceKm = 0.0, rating = 0.0, reviewsCount = 0, image = "",
        ownerId = FenvoliaStore.userId.orEmpty(), description = d.description, terms = emptyList(),
    )
    val r = AiClient.resultOf(withContext(Dispatchers.IO) { AiClient.price(listing) })
    // Only the recommended price is written into the draft, and only when it is above zero. The
    // min and max bounds are ignored.
    jsonMoney(r, "recommended").takeIf { it > 0 }?.let { d.price = it.roundToInt().toString() }
    AiClient.clean(r, "summary").ifBlank { "Нет оценки" }
} catch (e: Exception) {
    e.message ?: "Не удалось оценить цену"
}

@Composable
fun AssistantScreen(publishedListingId: String? = null, onPublished: (String) -> Unit, onClose: () -> Unit) {
    // This draft is independent of CreateListingScreen's draft.
    val draft = remember { ListingDraft() }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // A blank id is treated the same as no id, so the screen opens in create mode.
    val shownId = publishedListingId?.takeIf { it.isNotBlank() }
    // The listing is loaded when the screen opens with an id, and loaded again if the id changes.
    LaunchedEffect(shownId) { shownId?.let { FenvoliaStore.ensureListing(it) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                ScreenTitle("AI-ассистент", if (shownId == null) "Снимите вещь, добавьте пару слов — AI заполнит объявление" else "Вопросы об объявлении")
            }
            TextButton(onClick = onClose) { Text("Закрыть", color = TealDark) }
        }
        // In published mode, the screen shows the listing card and a question helper for that
        // listing, then returns before any form is drawn.
        if (shownId != null) {
            val listing = FenvoliaStore.listing(shownId)
            if (listing == null) Text("Загружаем объявление…", color = Navy) else ListingPublicCard(listing) { onPublished(listing.id) }
            Spacer(Modifier.height(12.dp))
            AskHelper(AskPreset.Listings, listingId = shownId)
            return@Column
        }
        if (!FenvoliaStore.isLoggedIn) {
            EmptyBox("Войдите, чтобы создать объявление с AI.")
            return@Column
        }
        FadeUp { DraftForm(draft) }
        note?.let { Text(it, Modifier.padding(vertical = 6.dp), color = TealDark, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Analysis also waits for uploads to finish, so it sees every photo. The price button
            // checks only busy.
            GhostButton(if (busy) "AI думает…" else "Разобрать с AI", enabled = !busy && !draft.uploading) {
                busy = true
                // Both AI buttons share busy, so only one AI request runs at a time. The note is
                // set before busy is cleared.
                scope.launch { note = analyzeDraft(draft); busy = false }
            }
            GhostButton("Подсказать цену", enabled = !busy) {
                busy = true
                scope.launch { note = suggestPrice(draft); busy = false }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Publishing is blocked while AI is working or a photo is uploading, so results are not
        // written into the draft after it has been sent.
        PrimaryButton("Опубликовать", enabled = !busy && !draft.uploading) { draft.publish()?.let { onPublished(it.id) } }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun EditListingScreen(listingId: String, onBack: () -> Unit, onSaved: (String) -> Unit) {
    LaunchedEffect(listingId) { FenvoliaStore.ensureListing(listingId) }
    // This stays null until ensureListing has loaded the listing, and the screen shows a loading
    // line until then.
    val listing = FenvoliaStore.listing(listingId)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←", color = Navy, fontSize = 18.sp) }
            ScreenTitle("Редактирование", listing?.title)
        }
        if (listing == null) {
            Text("Загружаем объявление…", color = Navy)
            return@Column
        }
        // The local copies are keyed on the listing id. They are filled once from the loaded
        // listing, so later store refreshes do not overwrite the user's edits.
        var title by remember(listing.id) { mutableStateOf(listing.title) }
        // Amounts are shown as whole numbers, so 1499.5 appears as "1500".
        var price by remember(listing.id) { mutableStateOf(listing.pricePerDay.roundToInt().toString()) }
        var deposit by remember(listing.id) { mutableStateOf(listing.deposit.roundToInt().toString()) }
        var description by remember(listing.id) { mutableStateOf(listing.description) }
        var pickupNote by remember(listing.id) { mutableStateOf(listing.pickupNote) }
        var city by remember(listing.id) { mutableStateOf(listing.city) }
        var instant by remember(listing.id) { mutableStateOf(listing.instantBook) }
        // The pin starts empty rather than at the listing's stored point, and lat/lng from it are
        // sent only when the user picks a new one.
        var pin by remember(listing.id) { mutableStateOf<Pair<Double, Double>?>(null) }
        FadeUp {
            Column {
                Field("Название", title) { title = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field("Цена за день, ₽", price, Modifier.weight(1f)) { price = it.filter(Char::isDigit) }
                    Field("Залог, ₽", deposit, Modifier.weight(1f)) { deposit = it.filter(Char::isDigit) }
                }
                Field("Описание", description, minLines = 3) { description = it }
                Field("Где забрать", pickupNote) { pickupNote = it }
                Field("Город, район", city) { city = it }
                InstantLine(instant) { instant = it }
                PinLine(pin) { lat, lng -> pin = lat to lng }
            }
        }
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Сохранить") {
            // The title, description, pickup note and instant-booking flag are always sent,
            // trimmed where they are text.
            val patch = JSONObject().put("title", title.trim()).put("description", description.trim())
                .put("pickupNote", pickupNote.trim()).put("instantBook", instant)
            // An emptied price or deposit field does not parse, so that key is left out of the
            // patch.
            price.toIntOrNull()?.let { patch.put("pricePerDay", it) }
            deposit.toIntOrNull()?.let { patch.put("deposit", it) }
            // A changed city line that names a city moves the listing there (and to its point, when known).
            if (city.trim() != listing.city) cityPlace(city)?.takeIf { it.city.isNotBlank() }?.let {
                patch.put("city", it.city).put("district", it.district)
                if (hasGeoPin(it.lat, it.lng)) patch.put("lat", it.lat).put("lng", it.lng)
            }
            // The picked pin is written after the city point, so it replaces any coordinates that
            // came from cityPlace.
            pin?.let { patch.put("lat", it.first).put("lng", it.second) }
            // The screen navigates away only when the store reports that the update succeeded.
            if (FenvoliaStore.updateListing(listing.id, patch)) onSaved(listing.id)
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun MyListingsScreen(onListing: (String) -> Unit, onCreate: () -> Unit, onDemo: () -> Unit, onEdit: (String) -> Unit) {
    // This is read from the store on every recomposition, so status changes made below show up
    // immediately.
    val mine = FenvoliaStore.myListings()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        ScreenTitle("Мои объявления", if (FenvoliaStore.isLoggedIn) "${mine.size} в контуре" else null)
        if (!FenvoliaStore.isLoggedIn) {
            EmptyBox("Войдите, чтобы видеть свои объявления.")
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Войти", onClick = onDemo)
            return@Column
        }
        PrimaryButton("Сдать вещь", onClick = onCreate)
        Spacer(Modifier.height(12.dp))
        if (mine.isEmpty()) EmptyBox("У вас пока нет объявлений.")
        mine.forEachIndexed { i, listing ->
            FadeUp(i * 40) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color.White, border = BorderStroke(1.dp, Border)) {
                    Column {
                        // MyListingItem returns a composable, which is invoked in place.
                        MyListingItem(listing, onListing, onEdit)()
                        // Only "active" and "paused" listings get a show/hide toggle. Any other
                        // status shows no button.
                        when (listing.status) {
                            "active" -> TextButton(onClick = { FenvoliaStore.setListingStatus(listing.id, "paused") }, Modifier.padding(start = 4.dp)) { Text("Снять с показа", color = Rose) }
                            "paused" -> TextButton(onClick = { FenvoliaStore.setListingStatus(listing.id, "active") }, Modifier.padding(start = 4.dp)) { Text("Вернуть в ленту", color = TealDark) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun MapScreen(onListing: (String) -> Unit, onBack: () -> Unit) {
    // The map's own page of listings (FenvoliaStore.mapListings), not the feed's.
    LaunchedEffect(Unit) { loadMapCatalog() }
    // Every map listing is handed to the map, but the title counts only those with a valid geo
    // pin.
    val pins = FenvoliaStore.mapListings
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = contentPad()), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←", color = Navy, fontSize = 18.sp) }
            ScreenTitle("Карта", "${pins.count { hasGeoPin(it.lat, it.lng) }} объявлений на карте")
        }
        OsmListingsMap(pins, onListing, Modifier.fillMaxSize(), FenvoliaStore.originLat, FenvoliaStore.originLng)
    }
}

/**
 * A deal holds a day from its start date up to, but not including, bookingHoldEnd. Both are
 * compared as strings, so the dates must share one fixed-width format.
 */
private fun holds(booking: Booking, day: String) = day >= booking.startDate && day < bookingHoldEnd(booking)

@Composable
fun CalendarScreen(onBooking: (String) -> Unit, onDemo: () -> Unit) {
    val mine = FenvoliaStore.myListings()
    // With nothing picked, the first listing is shown. If the picked listing is no longer among
    // the owner's listings, the screen also falls back to the first.
    var pickedId by remember { mutableStateOf<String?>(null) }
    val listing = mine.firstOrNull { it.id == pickedId } ?: mine.firstOrNull()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = contentPad())) {
        ScreenTitle("Календарь", "Серые дни заняты сделкой или закрыты вами")
        if (!FenvoliaStore.isLoggedIn) {
            EmptyBox("Войдите, чтобы вести календарь своих вещей.")
            Spacer(Modifier.height(12.dp))
            PrimaryButton("Войти", onClick = onDemo)
            return@Column
        }
        if (listing == null) {
            EmptyBox("У вас пока нет объявлений — календарь пуст.")
            return@Column
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            mine.forEach { FenvoliaChip(it.title, it.id == listing.id) { pickedId = it.id } }
        }
        Spacer(Modifier.height(12.dp))
        // Only bookings of the shown listing that hold at least one busy day are listed and can be
        // opened from the grid.
        val busy = FenvoliaStore.busyDealDates(listing.id)
        val deals = FenvoliaStore.bookings.filter { b -> b.listingId == listing.id && busy.any { holds(b, it) } }
        FadeUp {
            // A day held by a deal opens that deal; any other day is closed or opened by the owner.
            DayGrid(busy + listing.unavailableDates, "", "") { d ->
                if (d in busy) deals.firstOrNull { holds(it, d) }?.let { onBooking(it.id) }
                else FenvoliaStore.toggleListingDate(listing.id, d)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Сделки", color = Navy, fontWeight = FontWeight.SemiBold)
        if (deals.isEmpty()) Text("Нет сделок на эти дни", color = Muted, fontSize = 13.sp)
        deals.forEach { b ->
            Row(Modifier.fillMaxWidth().clickable { onBooking(b.id) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${b.startDate} — ${b.endDate}", Modifier.weight(1f), color = Navy, fontSize = 14.sp)
                StatusPill(b.status)
            }
        }
        // Past closed days are hidden from this summary; only today and later are listed.
        val today = iso(LocalDate.now())
        Text("Закрыто вами: " + listing.unavailableDates.filter { it >= today }.joinToString(", ").ifBlank { "нет" },
            Modifier.padding(vertical = 8.dp), color = Muted, fontSize = 13.sp)
        AskHelper(AskPreset.Calendar)
        Spacer(Modifier.height(24.dp))
    }
}
