package com.fenvolia.app.data

import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 9 of 10 of the FenvoliaStore object. This part holds the
// actions that publish, promote, block, verify and message, plus the background
// push and polling helpers. Members used here but declared in other parts:
//   val userId: String?
//   var listings: List<Listing>
//   var users: List<User>
//   var conversations: List<Conversation>
//   var messages: List<ChatMessage>
//   var notices: List<Notice>
//   var purchases: List<Purchase>
//   fun setBlockedUsers(list: List<String>)
//   fun setSnack(s: String)
//   val portalUrl: String
//   val catalogItems: List<Listing>
//   val catalogTotal: Int
//   fun person(id: String): User?
//   fun filteredListings(): List<Listing>
//   fun myBlockedIds(): List<String>
//   suspend fun push(url: String, action: JSONObject)
//   suspend fun refreshAll()
//   suspend fun loadCatalogPage(reset: Boolean)
object FenvoliaStore {
    private var pollJob: Job? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the other pushes and loads. Main
     * dispatching keeps the store's state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var pending = 0

    private var userBlocks: List<UserBlock> = emptyList()

    fun updateNotificationPrefs(next: NotificationPrefs) {
        val uid = userId ?: return
        // Updated locally before pushing, so the change shows at once. Does nothing when signed
        // out.
        users = users.map { if (it.id == uid) it.copy(notificationPrefs = next) else it }
        setSnack("Настройки уведомлений сохранены")
        push(JSONObject()
            .put("type", "updateNotificationPrefs")
            .put("prefs", JSONObject()
                .put("email", JSONObject().put("message", next.emailMessage).put("booking", next.emailBooking).put("deal", next.emailDeal))
                .put("push", JSONObject().put("message", next.pushMessage).put("booking", next.pushBooking).put("deal", next.pushDeal))))
    }

    /**
     * Two watches that differ only in case, spacing or district give the same key. For example,
     * city "Kazan, Center" becomes "kazan". A blank category counts as "all", a missing price
     * bound is empty, and any cityScope other than "all" becomes "city".
     */
    private fun watchKey(watch: CityWatch): String = listOf(
        watch.userId,
        watch.city.split(",").first().trim().lowercase(),
        watch.query.trim().lowercase(),
        watch.category.ifBlank { "all" }.takeIf { it != "all" } ?: "all",
        watch.minPrice?.toString().orEmpty(),
        watch.maxPrice?.toString().orEmpty(),
        if (watch.cityScope == "all") "all" else "city",
    ).joinToString("|")

    /**
     * Returns null after setting a snack message when the user is signed out or any check fails.
     * Nothing is stored or pushed in that case.
     */
    fun publishListing(
        title: String,
        category: String,
        brand: String,
        model: String,
        pricePerDay: Int,
        cityLine: String,
        description: String,
        photos: List<String>,
        unavailableDates: List<String> = emptyList(),
        instantBook: Boolean = false,
        pinLat: Double = 0.0,
        pinLng: Double = 0.0,
    ): Listing? {
        val uid = userId ?: return null
        if (title.isBlank()) { setSnack("Укажите название объявления"); return null }
        if (category.isBlank() || category == "all") { setSnack("Выберите категорию"); return null }

        val id = "unit-${newId()}"
        // Inline "data:" images are dropped, so only real photo references are kept. The first one
        // becomes the cover image.
        val realPhotos = photos.filter { it.isNotBlank() && !it.startsWith("data:") }
        if (realPhotos.isEmpty()) { setSnack("Добавьте фото"); return null }

        val place = cityPlace(cityLine) ?: run { setSnack("Выберите город"); return null }
        if (place.city.isBlank()) { setSnack("Выберите город"); return null }

        // A pin counts only when it is clearly away from the 0/0 placeholder
        val useGps = abs(pinLat) > 0.01 || abs(pinLng) > 0.01
        // A pin more than 0.01 degrees from 0/0 on either axis overrides the city's coordinates.
        val lat = if (useGps) pinLat else place.lat
        val lng = if (useGps) pinLng else place.lng
        // Rejected when neither the pin nor the chosen city gives coordinates.
        if (lat == 0.0 && lng == 0.0) { setSnack("Поставьте точку: выберите город из списка или включите геопозицию"); return null }

        val item = Listing(
            id = id,
            title = title,
            category = category.ifBlank { "other" },
            subcategory = brand.ifBlank { "Другое" },
            brand = brand,
            model = model,
            pricePerDay = pricePerDay,
            city = place.city,
            district = place.district,
            distanceKm = 0.0,
            rating = 0.0,
            reviewsCount = 0,
            image = realPhotos.first(),
            ownerId = uid,
            verified = false,
            description = description,
            terms = listOf("Минимальный срок аренды — 1 день"),
            unavailableDates = unavailableDates.sorted(),
            available = false,
            images = realPhotos,
            lat = lat,
            lng = lng,
            status = "moderation",
            instantBook = instantBook,
        )

        // Prepended so the new listing shows first. It stays unavailable with status "moderation"
        // until the server changes it.
        listings = listOf(item) + listings
        setSnack("Отправлено на модерацию")
        push(JSONObject()
            .put("type", "publishListing")
            .put("listing", JSONObject()
                .put("id", item.id)
                .put("title", item.title)
                .put("category", item.category)
                .put("subcategory", item.subcategory)
                .put("brand", item.brand)
                .put("model", item.model)
                .put("pricePerDay", item.pricePerDay)
                .put("city", item.city)
                .put("district", item.district)
                .put("distanceKm", item.distanceKm)
                .put("lat", item.lat)
                .put("lng", item.lng)
                .put("rating", 0)
                .put("reviewsCount", 0)
                .put("images", JSONArray(realPhotos))
                .put("ownerId", uid)
                .put("available", false)
                .put("verified", false)
                .put("description", item.description)
                .put("specs", JSONArray())
                .put("terms", JSONArray(item.terms))
                .put("unavailableDates", JSONArray(unavailableDates.sorted()))
                .put("views", 0)
                .put("favorites", 0)
                .put("createdAt", iso(LocalDate.now()))
                .put("status", "moderation")
                .put("instantBook", instantBook))
            )
        return item
    }

    fun buyPromotion(title: String, amount: Int, listingId: String? = null) {
        // The purchase is recorded locally even when signed out, with a null userId.
        val item = Purchase(id = newId("p"), userId = userId, title = title, amount = amount, dateIso = iso(LocalDate.now()))
        purchases = listOf(item) + purchases
        if (listingId != null) {
            listings = listings.map { listing ->
                if (listing.id == listingId) listing.copy(promoted = true) else listing
            }
        }
        setSnack("Запись создана. Оплаты через провайдера нет.")
        val payload = JSONObject()
            .put("type", "buyPromotion")
            .put("title", title)
            .put("amount", amount)
            .put("id", item.id)
        // A 7-day term is sent only when a listing is being promoted.
        if (listingId != null) payload.put("listingId", listingId).put("days", 7)
        push(payload)
    }

    fun blockUser(id: String) {
        val uid = userId ?: return
        // Blocking yourself is ignored.
        if (id == uid) return
        // A repeat block adds no duplicate entry, but the action is still pushed.
        if (userBlocks.none { it.blockerId == uid && it.blockedId == id }) {
            userBlocks = userBlocks + UserBlock(blockerId = uid, blockedId = id)
            setBlockedUsers(myBlockedIds())
        }
        setSnack("Пользователь заблокирован")
        push(JSONObject().put("type", "blockUser").put("userId", id))
    }

    fun setKyc(id: String, kyc: KycStatus, note: String = "") {
        users = users.map { if (it.id == id) it.copy(kyc = kyc) else it }
        // The notice goes to the user whose KYC changed, not to the one setting it.
        notify(id, if (kyc == KycStatus.Verified) "Верификация пройдена" else "Статус KYC обновлён", label(kyc))
        setSnack("${person(id)?.firstName}: KYC")
        push(JSONObject()
            .put("type", "setKyc")
            .put("userId", id)
            .put("kyc", wire(kyc))
            .apply { if (note.isNotBlank()) put("note", note) })
    }

    fun thread(conversationId: String): List<ChatMessage> = messages.filter { it.conversationId == conversationId }

    private fun addSystem(conversationId: String, text: String) {
        // System messages are marked legal and also update the conversation preview.
        messages = messages + ChatMessage(newId("m"), conversationId, "system", text, clock(), legal = true)
        conversations = conversations.map {
            if (it.id == conversationId) it.copy(lastMessage = text, lastMessageAt = clock()) else it
        }
    }

    private fun notify(to: String, title: String, text: String) {
        notices = listOf(Notice(id = newId("n"), to = to, title = title, text = text)) + notices
    }

    private fun pushStatus(id: String, status: String) {
        push(JSONObject()
            .put("type", "setBookingStatus")
            .put("bookingId", id)
            .put("status", status))
    }

    /**
     * portalUrl is read before launching, so a queued action goes to the URL that was current when
     * it was queued. pending counts every action dispatched here.
     */
    private fun push(action: JSONObject) {
        val url = portalUrl
        pending += 1
        scope.launch { push(url, action) }
    }

    private fun startPolling() {
        // Cancelling the previous job keeps only one poll loop running.
        pollJob?.cancel()
        pollJob = scope.launch { poll() }
    }

    /**
     * Runs until pollJob is cancelled, waiting 60 seconds per round.
     */
    private suspend fun poll() {
        while (true) {
            delay(60_000)
        }
    }

    fun refresh() {
        scope.launch { refreshAll() }
    }

    fun feedListings(): List<Listing> =
        if (catalogItems.isEmpty() && catalogTotal <= 0) filteredListings() else catalogItems

    fun loadCatalog(reset: Boolean = false) {
        scope.launch { loadCatalogPage(reset) }
    }
}
