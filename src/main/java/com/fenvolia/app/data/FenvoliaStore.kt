/*
 * Holds app-wide, Compose-observable state (listings, users, bookings, chats, deals, tickets and
 * more) in one object, and exposes actions that change that state locally right away and then
 * queue a JSON action for the portal through push. Each push raises pending and launches
 * pushAction on a main-dispatcher scope. While pending is above zero, pull drops incoming
 * snapshots unless forced, so local edits are not overwritten while they are still being sent. A
 * snapshot that is applied replaces most lists wholesale and records its revision; listings and
 * landlord templates are merged through helper functions instead. attach must run before anything
 * that reaches prefs(), which throws when no Application is set; catalog paging, map loading and
 * on-demand listing hydration fetch on the IO dispatcher and write their results back on the main
 * scope.
 */
package com.fenvolia.app.data

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * App-wide state + the main REST surfaces. Compose recomposes automatically
 * whenever a mutableStateOf changes.
 */
object FenvoliaStore {
    /**
     * SupervisorJob keeps a failing child coroutine (for example, one push) from cancelling its
     * siblings. The Main dispatcher means state writes that follow a withContext(Dispatchers.IO)
     * block run back on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: Application? = null
    /**
     * Set to the number of accumulated catalog items after each successful page load.
     */
    private var catalogOffset = 0
    /**
     * Last exchange-rate table that liveFx fetched successfully; fxCachedAt holds the wall-clock
     * millisecond time at which it was stored.
     */
    private var fxCache: FxTable? = null
    private var fxCachedAt = 0L
    /**
     * Revision of the last snapshot applied by applySnapshot. connectPortal and logout reset it to
     * 0 so that the first snapshot from the new portal or session is not treated as older.
     */
    internal var lastRevision = 0
    /**
     * Incremented by every push. pull returns early while this is above zero unless it is forced.
     */
    internal var pending = 0
    /**
     * Handle of the current poll loop, so startPolling can cancel the previous loop before it
     * starts a new one.
     */
    private var pollJob: Job? = null
    /**
     * Generation counter. Each loadCatalogSuspend takes the next value, and only the run that
     * still matches the counter may write catalog state.
     */
    private var catalogRun = 0
    /**
     * Listing ids already requested by hydrateSessionListings or ensureListing, so each id is
     * fetched at most once until logout clears the set.
     */
    internal val sessionHydrateTried = mutableSetOf<String>()

    // ─── Core state
    var userId by mutableStateOf<String?>(null); internal set
    /**
     * Starts from the demo rows. Snapshots, catalog pages and hydration later merge server rows
     * into this list.
     */
    var listings by mutableStateOf(DemoData.listings); internal set
    var users by mutableStateOf(DemoData.users); internal set
    var bookings by mutableStateOf<List<Booking>>(emptyList()); private set
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList()); private set
    var notices by mutableStateOf<List<Notice>>(emptyList()); private set
    var reviews by mutableStateOf<List<Review>>(emptyList()); private set
    var tickets by mutableStateOf<List<Ticket>>(emptyList()); private set
    var documents by mutableStateOf<List<DocItem>>(emptyList()); private set
    var dealDocuments by mutableStateOf<List<DealDocument>>(emptyList()); private set
    var purchases by mutableStateOf<List<Purchase>>(emptyList()); private set
    var deals by mutableStateOf<List<Deal>>(emptyList()); private set
    /**
     * Keyed by user id, or by the literal "guest" when no one is logged in. See favoriteIds and
     * toggleFavorite.
     */
    var favoritesByUser by mutableStateOf<Map<String, List<String>>>(emptyMap()); private set
    /**
     * Observable list of ids the current user has blocked. It is always recomputed from userBlocks
     * through myBlockedIds, and userBlocks itself is not observable.
     */
    var blockedUsers by mutableStateOf<List<String>>(emptyList()); private set
    private var userBlocks: List<UserBlock> = emptyList()
    var cityWatches by mutableStateOf<List<CityWatch>>(emptyList()); private set
    /** Шаблоны договоров собственника. */
    var landlordTemplates by mutableStateOf<List<LandlordDocTemplate>>(emptyList()); private set

    // Шаблоны, скрытые локально на этом устройстве.
    internal val hiddenTemplateIds = mutableSetOf<String>()

    // ─── Search / filters — UI
    var query by mutableStateOf(""); var category by mutableStateOf("all")
    /**
     * Free-form "city, district" line. Filtering and setOrigin use only the text before the first
     * comma, so "Москва, Арбат" scopes by "москва".
     */
    var city by mutableStateOf("Москва, Арбат")
    // Координаты для «рядом»; 0.0/0.0 — геоточка не выбрана (см. hasOrigin).
    var originLat by mutableStateOf(0.0); private set
    var originLng by mutableStateOf(0.0); private set
    /**
     * applyLocale accepts only one of its ten codes, and attach restores the stored value.
     */
    var locale by mutableStateOf("ru"); private set

    var role by mutableStateOf("renter")
    /**
     * One-shot message text for the UI. Most actions overwrite it, so only the last one set before
     * the next recomposition is visible.
     */
    var snack by mutableStateOf<String?>(null)

    // ─── Портал
    var portalUrl by mutableStateOf("https://www.portal.example"); internal set
    /**
     * attach and connectPortal set this to Connecting. pull moves it to Online on any successful
     * round trip and to Offline on an exception.
     */
    var portalStatus by mutableStateOf<PortalStatus>(PortalStatus.Connecting); internal set
    /**
     * Holds at most the first 120 characters of the last pull exception message, and is cleared on
     * success.
     */
    var portalError by mutableStateOf<String?>(null); private set
    /**
     * Read from prefs in attach. A blank or missing token also keeps userId null at startup.
     */
    var sessionToken by mutableStateOf<String?>(null); internal set

    // ─── Каталог с сервера: накопленная выдача, общее число, загрузка, есть ли ещё страницы.
    var catalogItems by mutableStateOf<List<Listing>>(emptyList()); private set
    var catalogTotal by mutableStateOf(0); private set          // сколько всего на сервере
    var catalogLoading by mutableStateOf(false); private set
    /**
     * Derived after each page as catalogOffset < catalogTotal. loadMoreCatalog consults it before
     * requesting another page.
     */
    var catalogHasMore by mutableStateOf(false); private set

    var cityScope by mutableStateOf("all")
    // Объекты для карты.
    var mapListings by mutableStateOf<List<Listing>>(emptyList()); internal set

    // ─── Session
    val currentUser: User? get() = users.firstOrNull { it.id == userId }
    /**
     * True whenever a user id is set, even if that id has no matching row in users yet;
     * currentUser can still be null then.
     */
    val isLoggedIn: Boolean get() = userId != null

    /**
     * Must be called before any method that reads or writes preferences. It restores portal URL,
     * session, locale and geo pin, then starts polling and the attach coroutine, in that order.
     */
    fun attach(application: Application) {
        app = application
        with(prefs()) {
            // The stored URL is normalized and written back, so prefs always hold the normalized
            // form after the first attach.
            portalUrl = normalizePortalUrl(getString("portalUrl", "https://www.portal.example"))
            edit().putString("portalUrl", portalUrl).apply()
            // Пользователь восстанавливается только при сохранённой сессии.
            sessionToken = getString("sessionToken", null)
            // A stored user id is restored only alongside a non-blank session token.
            userId = if (sessionToken.isNullOrBlank()) null else getString("userId", null)
            locale = getString("locale", "ru") ?: "ru"
            // The pin is stored as floats, so coordinates lose precision on the round trip. The
            // 0/0 default is rejected by hasGeoPin, which leaves originLat and originLng at 0.0.
            getFloat("originLat", 0f).toDouble().let { lat ->
                getFloat("originLng", 0f).toDouble().let { lng ->
                    if (hasGeoPin(lat, lng)) { originLat = lat; originLng = lng }
                }
            }
        }
        portalStatus = PortalStatus.Connecting

        // Cancels any earlier poll loop before starting a new one, so calling attach again does
        // not stack loops from this method.
        startPolling()
        scope.launch { attachCoroutine() }
    }

    fun connectPortal(url: String) {
        // Normalized before it is saved or used, so the stored URL and the one passed to the
        // coroutine are identical.
        val clean = normalizePortalUrl(url)
        portalUrl = clean
        prefs().edit().putString("portalUrl", clean).apply()
        lastRevision = 0          // новый портал — ревизии с нуля
        portalStatus = PortalStatus.Connecting
        portalError = null
        scope.launch { connectPortalCoroutine(clean) }
    }

    /**
     * Renamed on the JVM because the public setter of the snack property already has the signature
     * setSnack(String?); the same applies to setCity below.
     */
    @JvmName("putSnack")
    fun setSnack(text: String?) { snack = text }

    @JvmName("putCity")
    fun setCity(line: String) { city = line }

    @JvmName("replaceBookings")
    private fun setBookings(list: List<Booking>) { bookings = list }

    /** Есть ли геоточка. */
    fun hasOrigin(): Boolean = hasGeoPin(originLat, originLng)

    /**
     * Ignores coordinates that hasGeoPin rejects, so the stored pin is never replaced by a
     * non-pin. With nearby set, it also picks the nearest known city, rewrites the city line and
     * shows only its part before the comma in the snack.
     */
    fun setOrigin(lat: Double, lng: Double, nearby: Boolean = false) {
        if (!hasGeoPin(lat, lng)) return
        originLat = lat; originLng = lng
        prefs().edit().putFloat("originLat", lat.toFloat()).putFloat("originLng", lng.toFloat()).apply()
        if (nearby) {
            city = cityLineOf(nearestCity(lat, lng))
            snack = "Рядом: ${city.split(",")[0]}"
        }
    }

    fun applyLocale(code: String) {
        // Unknown codes fall back to Russian; for example, "de" is stored as "ru".
        locale = if (code in setOf("en", "zh", "hi", "es", "fr", "ar", "bn", "pt", "ru", "ur")) code else "ru"
        prefs().edit().putString("locale", locale).apply()
    }

    // ─── Lookups
    fun person(id: String) = users.firstOrNull { it.id == id }
    /**
     * Linear scans by id that return null when no row matches. Both read the current observable
     * lists.
     */
    fun listing(id: String) = listings.firstOrNull { it.id == id }

    /** Deal брони (или null, если сделки нет). */
    fun dealFor(bookingId: String): Deal? = deals.firstOrNull { it.bookingId == bookingId }

    /**
     * Документы сделки для бронирования. Версии со статусом superseded НЕ
     * показываем.
     */
    fun dealDocumentsFor(bookingId: String): List<DealDocument> =
        dealFor(bookingId)?.id?.let { id ->
            dealDocuments.filter { it.dealId == id && it.status != "superseded" }
        }.orEmpty()

    // Заглушка для объекта, которого нет в списке.
    fun listingOrStub(id: String): Listing = listing(id) ?: Listing(
        id = id, title = "Юнит $id", category = "other",
        subcategory = "", brand = "", model = "", pricePerDay = 0.0, lat = 0.0,
        city = "", district = "", distanceKm = 0.0, rating = 0.0, reviewsCount = 0,
        image = "", ownerId = "", description = "", terms = emptyList()
    )




    /**
     * Looks up demo users first and snapshot users second; if neither has the id, it does nothing.
     * The login identifier is the phone, else the email, else the id itself, and the password is a
     * fixed literal.
     */
    fun login(id: String) {
        val user = DemoData.users.firstOrNull { it.id == id }
            ?: users.firstOrNull { it.id == id }
            ?: return
        loginPhone(user.phone.ifBlank { user.email }.ifBlank { user.id }, "Fenvolia1")
    }

    fun loginPhone(phone: String, password: String, onDone: ((Boolean) -> Unit)? = null) {
        // Captures the portal URL before launching, so a later connectPortal does not redirect a
        // login that is already in flight.
        val base = portalUrl
        scope.launch { loginPhoneSuspend(base, phone, password, onDone) }
    }

    /**
     * Clears all local session state synchronously before any network call, so the UI shows a
     * logged-out state immediately.
     */
    fun logout() {
        val base = portalUrl
        val token = sessionToken
        userId = null
        sessionToken = null
        prefs().edit().remove("userId").remove("sessionToken").apply()
        blockedUsers = emptyList()
        lastRevision = 0
        sessionHydrateTried.clear()
        hiddenTemplateIds.clear()
        // The server session is closed in the background with the token captured before clearing.
        scope.launch {
            try {
                // The token and URL captured above are used because sessionToken is already null
                // by the time the coroutine runs.
                if (token != null && base.isNotBlank()) {
                    logoutSuspend(base, token)
                }
                // The snack is set whether or not a server call was made, and the catch branch
                // reports a failed server logout while local state stays cleared.
                snack = "Сессия сброшена"
            } catch (e: Exception) {
                snack = "Сессия сброшена локально: ${e.message}"
            }
        }
    }

    /**
     * Calls logout first, then resets search fields; the background logout coroutine may later
     * overwrite this snack with its own message.
     */
    fun reset() {
        logout()
        query = ""
        category = "all"
        snack = "Сессия сброшена"
    }

    /**
     * Rules in order: a listing with a non-blank status other than "active" is excluded. A
     * category mismatch excludes it. A non-empty query then decides by text match and ignores the
     * city. Otherwise the city scope applies only if some listing matches it. Sorting puts boosted
     * rows first, then city A–Z, rating high to low, and title.
     */
    fun filteredListings(): List<Listing> {
        val q = query.trim().lowercase()
        // This local scope shadows the coroutine scope field inside this function.
        val scope = city.split(",")[0].lowercase().trim()
        // Only narrow by city when at least one listing matches it.
        val hasScoped = listings.any {
            "${it.city} ${it.district}".lowercase().contains(scope)
        }
        return listings
            .filter {
                if (it.status.isNotBlank() && it.status != "active") return@filter false
                when {
                    category != "all" && it.category != category -> false
                    q.isNotEmpty() -> listOf(it.title, it.brand, it.model, it.description, it.subcategory, it.category, it.city).joinToString(" ").lowercase().contains(q)
                    hasScoped -> "${it.city} ${it.district}".lowercase().contains(scope)
                    else -> true
                }
            }
            .sortedWith(compareByDescending<Listing> { it.boosted }.thenBy { it.city }.thenByDescending { it.rating }.thenBy { it.title })
    }

    /**
     * Logged-out users read the "guest" bucket.
     */
    fun favoriteIds(): List<String> = favoritesByUser[userId ?: "guest"].orEmpty()

    fun favoriteListings(): List<Listing> {
        val ids = favoriteIds()
        return listings.filter { it.id in ids }
    }

    fun myListings(): List<Listing> = listings.filter { it.ownerId == userId }

    /**
     * Admins see every ticket; other users see only their own.
     */
    fun myTickets(): List<Ticket> {
        val user = currentUser
        return if (user?.isAdmin == true) tickets else tickets.filter { it.userId == userId }
    }

    /**
     * Counts users whose referredBy matches the current user's code without regard to case. A user
     * counts as paid when their purchases sum above zero. The bonus is each invited user's total
     * times 0.10, rounded and summed; for example, totals 1234 and 0 give invited 2, paid 1, bonus
     * 123.
     */
    fun referralStats(): ReferralStats {
        val me = currentUser ?: return ReferralStats(0, 0, 0)
        val code = me.referralCode
        if (code.isBlank()) return ReferralStats(0, 0, 0)
        val invited = users.filter { it.id != me.id && it.referredBy.equals(code, ignoreCase = true) }
        val paidNetwork = invited
            .map { invitedUser -> purchases.filter { it.userId == invitedUser.id }.sumOf { it.amount } }
        return ReferralStats(
            invited.size,
            paidNetwork.count { it > 0 },
            paidNetwork.sumOf { round(it * 0.10).toInt() },
        )
    }

    /**
     * Returns false without a logged-in user, for empty text or an unknown ticket, and for a
     * non-author who is not an admin. On success the reply is appended locally, the status is
     * updated, and the action is pushed.
     */
    fun replyTicket(id: String, text: String): Boolean {
        val actor = userId ?: return false
        val value = text.trim()
        if (value.isEmpty()) return false
        val ticket = tickets.firstOrNull { it.id == id } ?: return false
        if (ticket.userId != actor && currentUser?.isAdmin != true) {
            snack = "Нельзя ответить в чужом обращении"
            return false
        }
        val reply = TicketReply(newId("tr"), actor, value, Instant.now().toString())
        tickets = tickets.map {
            if (it.id != id) return@map it
            // A resolved ticket is reopened only when its author replies.
            val status = when {
                it.status == "resolved" && actor == it.userId -> "waiting"
                it.status == "resolved" -> "resolved"
                else -> "waiting"
            }
            it.copy(replies = it.replies + reply, status = status)
        }
        snack = "Ответ отправлен"
        push(JSONObject().put("type", "replyTicket").put("ticketId", id).put("text", value))
        return true
    }

    /**
     * Documents with an empty userIds list are visible to everyone.
     */
    fun myDocuments(): List<DocItem> = documents.filter { it.userIds.isEmpty() || userId in it.userIds }

    /**
     * Purchases without a user id are included for every user.
     */
    fun myPurchases(): List<Purchase> = purchases.filter { it.userId == null || it.userId == userId }

    fun myNotices(): List<Notice> = notices.filter { it.userId == userId }

    fun unreadNotices(): Int = myNotices().count { !it.read }

    /**
     * Excludes reviews of kind "renter", which are owners' reviews of renters and have no listing.
     */
    fun listingReviews(listingId: String): List<Review> = reviews.filter {
        it.listingId == listingId && it.kind != "renter"
    }

    /**
     * Keeps active listings of the same category, with rows in the same city and district first
     * and boosted ones next. The sort is stable, so ties keep their current list order.
     */
    fun similarListings(listing: Listing, limit: Int = 6): List<Listing> = listings
        .filter { it.id != listing.id && it.status == "active" && it.category == listing.category }
        .sortedWith(
            compareByDescending<Listing> { it.district == listing.district && it.city == listing.city }
                .thenByDescending { it.boosted },
        )
        .take(limit)

    /**
     * True only for an active listing that the current user has at least one completed booking of.
     */
    fun canRepeatRent(listing: Listing): Boolean {
        val actor = userId ?: return false
        return listing.status == "active" && bookings.any {
            it.listingId == listing.id && it.renterId == actor && it.status == BookingStatus.Completed
        }
    }


    /**
     * Maps a booking status to a board column. Statuses not listed here, such as Documents and
     * Signed, fall into "pipeline".
     */
    fun crmColumn(status: BookingStatus): String = when (status) {
        BookingStatus.Requested -> "requested"
        BookingStatus.Active, BookingStatus.Unreturned -> "active"
        BookingStatus.Completed -> "completed"
        BookingStatus.Cancelled, BookingStatus.Rejected, BookingStatus.Expired, BookingStatus.Noshow -> "closed"
        else -> "pipeline"
    }

    /**
     * Decides whether the current user has a pending step on this booking from the chosen side.
     * The end-date checks compare strings, which orders dates correctly only when both sides use
     * the same zero-padded year-month-day form.
     */
    fun bookingNeedsAction(booking: Booking, asLandlord: Boolean): Boolean {
        val uid = userId ?: return false
        val today = iso(LocalDate.now())
        if (asLandlord) {
            if (booking.ownerId != uid) return false
            if (booking.status == BookingStatus.Requested) return true
            if (booking.status == BookingStatus.Unreturned) return true
            if (booking.status == BookingStatus.Signed) return true
            // An active rental whose end date is today or earlier waits for the owner to close it
            // or mark it unreturned.
            if (booking.status == BookingStatus.Active && booking.endDate.isNotBlank() && booking.endDate <= today) return true
            if (booking.status == BookingStatus.Documents && !booking.signedByOwner) return true
            return false
        }
        if (booking.renterId != uid) return false
        if (booking.status == BookingStatus.Unreturned) return true
        if (booking.status == BookingStatus.Active && booking.endDate.isNotBlank() && booking.endDate <= today) return true
        // The renter is prompted while their own signature is missing, both in Documents and in
        // Signed.
        if ((booking.status == BookingStatus.Documents || booking.status == BookingStatus.Signed) && !booking.signedByRenter) return true
        return false
    }

    /**
     * Bookings where the current user is the owner (asLandlord) or the renter; empty when logged
     * out.
     */
    fun crmDeals(asLandlord: Boolean): List<Booking> {
        val uid = userId ?: return emptyList()
        return bookings.filter { if (asLandlord) it.ownerId == uid else it.renterId == uid }
    }

    fun crmNeedsAction(asLandlord: Boolean): List<Booking> = crmDeals(asLandlord).filter { bookingNeedsAction(it, asLandlord) }

    /**
     * With completedOnly set, sums totals of completed bookings. Otherwise it sums bookings still
     * in progress: every status except Requested, Cancelled, Rejected, Expired, Noshow and
     * Completed, which leaves Documents, Signed, Active and Unreturned among the statuses used
     * here.
     */
    fun crmMoney(asLandlord: Boolean, completedOnly: Boolean = true): Int {
        val deals = crmDeals(asLandlord)
        return if (completedOnly) deals.filter { it.status == BookingStatus.Completed }.sumOf { it.total }
        else deals.filter {
            it.status != BookingStatus.Requested && it.status != BookingStatus.Cancelled &&
                it.status != BookingStatus.Rejected && it.status != BookingStatus.Expired &&
                it.status != BookingStatus.Noshow && it.status != BookingStatus.Completed
        }.sumOf { it.total }
    }

    /**
     * Collects every day from startDate up to, but not including, bookingHoldEnd for bookings in a
     * live status. For example, a hold from day D to day D+3 yields D, D+1 and D+2. Bookings with
     * dates that do not parse are skipped.
     */
    fun busyDealDates(listingId: String): Set<String> {
        val out = mutableSetOf<String>()
        val active = setOf(BookingStatus.Requested, BookingStatus.Documents, BookingStatus.Signed, BookingStatus.Active, BookingStatus.Unreturned)
        bookings.filter { it.listingId == listingId && it.status in active }.forEach { b ->
            try {
                var day = LocalDate.parse(b.startDate)
                val end = LocalDate.parse(bookingHoldEnd(b))
                while (day.isBefore(end)) {
                    out.add(iso(day))
                    day = day.plusDays(1)
                }
            } catch (_: Exception) {}
        }
        return out
    }

    fun isFavorite(listingId: String): Boolean = listingId in favoriteIds()

    /**
     * Uses the same city-part matching as filteredListings, so it answers whether that filter's
     * city scope would apply.
     */
    fun cityHasInventory(): Boolean {
        val normalized = city.split(",")[0].lowercase().trim()
        return listings.any { "${it.city} ${it.district}".lowercase().contains(normalized) }
    }

    fun myBookings(): List<Booking> = bookings.filter { it.renterId == userId || it.ownerId == userId }
    /**
     * Drops a conversation when any other participant is in the current user's block list.
     */
    fun myChats(): List<Conversation> = conversations.filter { userId != null && userId in it.participantIds && it.participantIds.none { p -> p != userId && p in myBlockedIds() } }
    private fun myBlockedIds(): List<String> = userBlocks.filter { it.blockerId == userId }.map { it.blockedId }
    /**
     * sumOf is inline, so the return 0 inside it exits unreadTotal itself when logged out.
     */
    fun unreadTotal(): Int = conversations.sumOf { it.unreadByUser[userId ?: return 0] ?: 0 }

    /**
     * Returns the first failing reason as user-facing text, or null when booking is allowed, so
     * the order of checks decides which message the user sees. Dates are compared as strings.
     */
    fun canBook(listing: Listing, start: String, end: String): String? {
        if (userId == null) return "Войдите, чтобы отправить заявку"
        if (currentUser?.kyc != KycStatus.Verified) return "Подтвердите личность, чтобы отправить заявку"
        if (listing.ownerId == userId) return "Это ваш юнит"
        if (listing.status.isNotBlank() && listing.status != "active") return "Объявление недоступно для бронирования"
        if (!listing.available) return "Объявление недоступно для бронирования"
        if (end <= start) return "Дата окончания должна быть позже начала"
        val today = iso(LocalDate.now())
        if (start < today || end <= today) return "Нельзя бронировать уже прошедшие даты"
        // Bookings that are cancelled, rejected, expired, no-show or completed do not block dates.
        // Any other booking blocks its span up to bookingHoldEnd.
        if (bookings.any {
                it.listingId == listing.id && it.status != BookingStatus.Cancelled && it.status != BookingStatus.Rejected &&
                    it.status != BookingStatus.Expired && it.status != BookingStatus.Noshow && it.status != BookingStatus.Completed &&
                    datesOverlap(start, end, it.startDate, bookingHoldEnd(it))
            }) return "Эти даты уже заняты"
        // Closed days inside the half-open range from start to end block the request, so a closed
        // day equal to end does not.
        if (listing.unavailableDates.any { it >= start && it < end }) return "Владелец закрыл эти даты"
        return null
    }

    /**
     * Returns null after setting the reason as snack when canBook fails. On success it prepends
     * the booking, opens or reuses the chat with the owner, leaves notices for both sides and
     * pushes the action.
     */
    fun createBooking(listingId: String, start: String, end: String, message: String): Booking? {
        val listing = listing(listingId) ?: return null
        val uid = userId ?: return null
        canBook(listing, start, end)?.let { snack = it; return null }
        // A same-day or reversed range still counts as one night; for example, 3 nights at 1250.0
        // per day give a total of 3750.
        val nights = nightsBetween(start,end).coerceAtLeast(1)
        // Instant-book listings skip the request stage and go straight to Documents.
        val instant = listing.instantBook
        val b = Booking(
            id = "BA-${LocalDate.now().year}-${newId().takeLast(4).uppercase()}",
            listingId = listing.id,
            renterId = uid,
            ownerId = listing.ownerId,
            startDate = start,
            endDate = end,
            total = round(nights * listing.pricePerDay).toInt(),
            status = if (instant) BookingStatus.Documents else BookingStatus.Requested,
            message = message,
        )
        bookings = listOf(b) + bookings
        openConversation(listing.ownerId, listing.id, b.id)
        notify(listing.ownerId, if (instant) "Документы готовы" else "Новая заявка", "${person(uid)?.name} · ${listing.title}")
        notify(uid, if (instant) "Подтверждено сразу — подпишите документы" else "Заявка отправлена", listing.title)
        snack = if (instant) "Подтверждено сразу — подпишите документы" else "Заявка отправлена"
        // Pickup and return times are sent as fixed values.
        push(JSONObject().put("type","createBooking").put("id",b.id).put("listingId",listing.id).put("startDate",start).put("endDate",end).put("startTime","10:00").put("endTime","18:00").put("message",message))
        return b
    }


    /**
     * Only the owner can confirm, and only from Requested. The local status becomes Documents,
     * while the portal receives "confirmed".
     */
    fun confirm(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.status != BookingStatus.Requested || b.ownerId != userId) return
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Documents) else it })
        notify(b.renterId, "Бронирование подтверждено", listing(b.listingId)?.title ?: id)
        snack = "Заявка принята, сформирован договор"
        pushStatus(id, "confirmed")
    }

    fun reject(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.status != BookingStatus.Requested || b.ownerId != userId) return
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Rejected) else it })
        snack = "Заявка отклонена"
        pushStatus(id, "rejected")
    }

    /** Владелец предлагает другие даты (заявка ещё не подтверждена). */
    fun proposeDates(id: String, start: String, end: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.status != BookingStatus.Requested || b.ownerId != userId) return
        if (start.isBlank() || end.isBlank() || end <= start) {
            snack = "Проверьте даты"
            return
        }
        setBookings(bookings.map { if (it.id == id) it.copy(proposedStartDate = start, proposedEndDate = end) else it })
        snack = "Другие даты отправлены"
        push(JSONObject().put("type", "proposeBookingDates").put("bookingId", id).put("startDate", start).put("endDate", end))
    }

    /** Арендатор принимает (accept=true) — переносит даты; любая сторона может отклонить — оставляет исходные. */
    fun resolveDates(id: String, accept: Boolean) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        val isRenter = b.renterId == userId
        val isOwner = b.ownerId == userId
        if (b.proposedStartDate.isBlank()) return
        if (accept && !isRenter) return
        if (!accept && !isRenter && !isOwner) return
        setBookings(bookings.map {
            if (it.id != id) return@map it
            if (accept) it.copy(startDate = b.proposedStartDate, endDate = b.proposedEndDate, proposedStartDate = "", proposedEndDate = "")
            else it.copy(proposedStartDate = "", proposedEndDate = "")
        })
        snack = if (accept) "Новые даты приняты" else "Предложение дат снято"
        push(JSONObject().put("type", "resolveProposedDates").put("bookingId", id).put("accept", accept))
    }

    // Digital contract: both parties sign; performance opens only after both.
    fun sign(id: String) {
        val me = userId ?: return
        val b = bookings.firstOrNull { it.id == id } ?: return
        val isOwner = b.ownerId == me
        val isRenter = b.renterId == me
        if (!isOwner && !isRenter) return
        if (b.status != BookingStatus.Documents && b.status != BookingStatus.Signed) return
        val owner = b.signedByOwner || isOwner
        val renter = b.signedByRenter || isRenter
        val both = owner && renter
        setBookings(bookings.map {
            if (it.id == id) it.copy(signedByOwner = owner, signedByRenter = renter, status = if (both) BookingStatus.Signed else it.status)
            else it
        })
        notify(
            if (isOwner) b.renterId else b.ownerId,
            if (both) "Договор подписан обеими сторонами" else "Подпись второй стороны",
            listing(b.listingId)?.title ?: id,
        )
        snack = "Подпись сохранена"
        push(JSONObject().put("type", "signBooking").put("bookingId", id))
    }

    /** Owner hands over the rental — only allowed once the contract is signed. */
    fun startRental(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.ownerId != userId || b.status != BookingStatus.Signed) return
        // Стартовая съёмка — обязательно зафиксировать фото выдачи и чек-лист передачи.
        val pickup = dealFor(id)?.handover?.pickup
        if (pickup == null || !pickup.ready()) {
            snack = "Сначала добавьте фото выдачи и отметьте чек-лист"
            return
        }
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Active) else it })
        notify(b.renterId, "Аренда началась", listing(b.listingId)?.title ?: id)
        snack = "Аренда началась"
        pushStatus(id, "active")
    }

    /**
     * From Active the returning handover must be ready. From Unreturned the item can be closed
     * without it.
     */
    fun complete(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.ownerId != userId || (b.status != BookingStatus.Active && b.status != BookingStatus.Unreturned)) return
        // Финальная съёмка — обязательно зафиксировать фото возврата и чек-лист проверки.
        if (b.status == BookingStatus.Active) {
            val returning = dealFor(id)?.handover?.returning
            if (returning == null || !returning.ready()) {
                snack = "Сначала добавьте фото возврата и отметьте чек-лист"
                return
            }
        }
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Completed) else it })
        snack = "Аренда завершена"
        pushStatus(id, "completed")
    }

    /**
     * Only an active booking whose end date has arrived, meaning today or earlier, can be marked
     * unreturned.
     */
    fun markUnreturned(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.ownerId != userId || b.status != BookingStatus.Active) return
        val today = iso(LocalDate.now())
        if (b.endDate.isBlank() || b.endDate > today) return // настал момент возврата = дата конца аренды
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Unreturned) else it })
        snack = "Отмечено: не вернули"
        pushStatus(id, "unreturned")
    }

    /**
     * Only the renter can cancel, and only before signing, while the booking is in Requested or
     * Documents.
     */
    fun cancel(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        val cancellable = b.status == BookingStatus.Requested || b.status == BookingStatus.Documents
        if (b.renterId != userId || !cancellable) return
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Cancelled) else it })
        notify(b.ownerId, "Бронирование отменено", listing(b.listingId)?.title ?: id)
        snack = "Заявка отменена"
        pushStatus(id, "cancelled")
    }



    /**
     * Either party may record a side. Pickup is accepted in Signed or Active, return in Active or
     * Unreturned. Photos are de-duplicated and capped at 8, checks only de-duplicated, and the
     * deal is created locally with id "deal-<bookingId>" when missing.
     */
    fun patchHandover(bookingId: String, side: String, photos: List<String>, checks: List<String>) {
        val uid = userId ?: return
        val booking = bookings.firstOrNull { it.id == bookingId } ?: return
        if (booking.ownerId != uid && booking.renterId != uid) return
        val pickupOk = booking.status == BookingStatus.Signed || booking.status == BookingStatus.Active
        val returnOk = booking.status == BookingStatus.Active || booking.status == BookingStatus.Unreturned
        if (side == "pickup" && !pickupOk) return
        if (side == "return" && !returnOk) return
        val safePhotos = photos.filter { it.isNotBlank() }.distinct().take(8)
        val safeChecks = checks.filter { it.isNotBlank() }.distinct()
        val current = dealFor(bookingId) ?: Deal(id = "deal-$bookingId", bookingId = bookingId)
        val nextSide = HandoverSide(photos = safePhotos, checks = safeChecks)
        val nextHandover = if (side == "pickup") current.handover.copy(pickup = nextSide) else current.handover.copy(returning = nextSide)
        // The updated deal goes to the front and any older deal for this booking is dropped,
        // keeping one deal per booking.
        deals = listOf(current.copy(handover = nextHandover)) + deals.filterNot { it.bookingId == bookingId }
        val photosArr = JSONArray()
        safePhotos.forEach { photosArr.put(it) }
        val checksArr = JSONArray()
        safeChecks.forEach { checksArr.put(it) }
        push(JSONObject().put("type", "patchHandover").put("bookingId", bookingId).put("side", side).put("photos", photosArr).put("checks", checksArr))
    }

    /**
     * Server-side only: nothing local changes here, and the deal state arrives with the next
     * snapshot.
     */
    fun startSmartDeal(bookingId: String) {
        push(JSONObject().put("type", "startSmartDeal").put("bookingId", bookingId))
        snack = "Оформление передачи открыто"
    }

    /**
     * Keeps at most two non-blank, distinct pages and marks the local stage as document_uploaded.
     */
    fun patchSmartDealPages(bookingId: String, pages: List<String>) {
        val next = pages.filter { it.isNotBlank() }.distinct().take(2)
        val arr = JSONArray()
        next.forEach { arr.put(it) }
        val current = dealFor(bookingId) ?: Deal(id = "deal-$bookingId", bookingId = bookingId)
        deals = listOf(current.copy(smartDeal = current.smartDeal.copy(pages = next, stage = "document_uploaded"))) + deals.filterNot { it.bookingId == bookingId }
        push(JSONObject().put("type", "patchSmartDealPages").put("bookingId", bookingId).put("pages", arr))
    }

    // Keeps at most two pages: once two are present, the new photo replaces the second one.
    fun addSmartDealPhoto(bookingId: String, url: String) {
        val current = dealFor(bookingId)?.smartDeal?.pages ?: emptyList()
        // For example, pages [a, b] plus c become [a, c].
        val next = if (current.size >= 2) listOf(current.first(), url) else current + url
        patchSmartDealPages(bookingId, next)
    }

    fun generateSmartDealPack(bookingId: String, fromProfile: Boolean = false) {
        push(JSONObject().put("type", "generateSmartDealPack").put("bookingId", bookingId).put("fromProfile", fromProfile))
        snack = if (fromProfile) "Комплект из профиля, без сверки документа" else "Формируем комплект"
    }

    fun chooseSmartDealSigning(bookingId: String, method: String) {
        push(JSONObject().put("type", "chooseSmartDealSigning").put("bookingId", bookingId).put("method", method))
        snack = if (method == "paper") "Выбрана бумажная подпись" else "Отправлено на подпись в кабинете (не УКЭП)"
    }

    fun confirmSmartDealPaper(bookingId: String) {
        push(JSONObject().put("type", "confirmSmartDealPaper").put("bookingId", bookingId))
        snack = "Бумажная подпись вашей стороны отмечена"
    }

    fun cancelSmartDeal(bookingId: String) {
        push(JSONObject().put("type", "cancelSmartDeal").put("bookingId", bookingId))
        snack = "Оформление передачи отменено"
    }

    /**
     * Appends to the current side's photos. Because patchHandover keeps the first 8, a ninth photo
     * is dropped rather than replacing an older one.
     */
    fun addHandoverPhoto(bookingId: String, side: String, url: String) {
        val current = if (side == "pickup") dealFor(bookingId)?.handover?.pickup else dealFor(bookingId)?.handover?.returning
        patchHandover(bookingId, side, (current?.photos ?: emptyList()) + url, current?.checks ?: emptyList())
    }

    /**
     * Adds the check id if absent, removes it if present, and keeps the side's photos unchanged.
     */
    fun toggleHandoverCheck(bookingId: String, side: String, checkId: String) {
        val current = if (side == "pickup") dealFor(bookingId)?.handover?.pickup else dealFor(bookingId)?.handover?.returning
        val checks = current?.checks ?: emptyList()
        val next = if (checks.contains(checkId)) checks.filterNot { it == checkId } else checks + checkId
        patchHandover(bookingId, side, current?.photos ?: emptyList(), next)
    }

    // Returns the id of an existing conversation with the participant (for the listing, if given),
    // attaching the booking to it when it has none; otherwise creates a new conversation.
    fun openConversation(participantId: String, listingId: String? = null, bookingId: String? = null): String {
        // Returns an empty id when logged out.
        val uid = userId ?: return ""
        val existing = conversations.firstOrNull { c ->
            c.participantIds.contains(uid) && c.participantIds.contains(participantId) &&
                (listingId == null || c.listingId == listingId)
        }
        if (existing != null) {
            if (bookingId != null && existing.bookingId == null) {
                conversations = conversations.map {
                    if (it.id == existing.id) it.copy(bookingId = bookingId) else it
                }
            }
            return existing.id
        }
        // Listing conversations get a stable id per listing and user.
        val id = if (listingId != null) "c-$listingId-$uid" else "c-${newId()}"
        val opened = Conversation(id, listingId, bookingId, listOf(uid, participantId), "", clock(), mapOf(uid to 0, participantId to 0))
        conversations = listOf(opened) + conversations
        val json = JSONObject().put("type", "openConversation").put("participantId", participantId).put("id", id)
        if (listingId != null) json.put("listingId", listingId)
        push(json)
        return id
    }


    /**
     * A photo-only message gets the preview "Фото"; a message with neither text nor photo is
     * ignored.
     */
    fun sendMessage(conversationId: String, text: String, photoUrl: String = "") {
        val senderId = userId ?: return
        val conversation = conversations.firstOrNull { it.id == conversationId } ?: return
        val lastText = text.ifBlank { if (photoUrl.isNotBlank()) "Фото" else "" }
        if (lastText.isBlank() && photoUrl.isBlank()) return
        val message = ChatMessage(newId("m"), conversationId, senderId, text, clock(), photoUrl = photoUrl)
        messages = messages + message
        conversations = conversations.map {
            if (it.id != conversationId) return@map it
            it.copy(
                lastMessage = lastText,
                lastTime = message.time,
                unreadByUser = it.participantIds.associateWith { participant ->
                    if (participant == senderId) 0 else (it.unreadByUser[participant] ?: 0) + 1
                },
            )
        }
        conversation.participantIds
            .filter { it != senderId }
            .forEach { notify(it, "Новое сообщение", "${person(senderId)?.name}: $lastText") }
        push(
            JSONObject()
                .put("type", "sendMessage")
                .put("conversationId", conversationId)
                .put("text", text)
                .put("id", message.id)
                .apply { if (photoUrl.isNotBlank()) put("photoUrl", photoUrl) },
        )
    }

    /**
     * Zeroes only the current user's unread counter in that conversation.
     */
    fun markRead(conversationId: String) {
        val uid = userId ?: return
        conversations = conversations.map {
            if (it.id != conversationId) it else it.copy(unreadByUser = it.unreadByUser + (uid to 0))
        }
        push(JSONObject().put("type", "markConversationRead").put("conversationId", conversationId))
    }

    /**
     * Toggles in the current user's bucket, or in "guest" when logged out. claimGuestFavorites
     * later sends the guest list to the portal.
     */
    fun toggleFavorite(listingId: String) {
        val key = userId ?: "guest"
        val current = favoritesByUser[key].orEmpty()
        val next = if (listingId in current) current.filterNot { it == listingId } else current + listingId
        favoritesByUser = favoritesByUser + (key to next)
        setSnack(if (listingId in next) "В избранном" else "Убрано из избранного")
        push(JSONObject().put("type", "toggleFavorite").put("listingId", listingId))
    }

    fun markNotificationsRead() {
        val uid = userId ?: return
        notices = notices.map { if (it.userId == uid) it.copy(read = true) else it }
        push(JSONObject().put("type", "markNotificationsRead"))
    }

    /**
     * Allowed once per booking per author, and only after the booking is completed. An owner
     * writes a "renter" review about the renter with no listing id; a renter writes a "listing"
     * review.
     */
    fun addReview(bookingId: String, rating: Int, text: String): Boolean {
        val author = userId ?: run {
            setSnack("Войдите, чтобы оставить отзыв")
            return false
        }
        val booking = bookings.firstOrNull { it.id == bookingId } ?: run {
            setSnack("Бронирование не найдено")
            return false
        }
        if (booking.status != BookingStatus.Completed) {
            setSnack("Отзыв можно оставить после завершения аренды")
            return false
        }
        val isRenter = booking.renterId == author
        val isOwner = booking.ownerId == author
        if (!isRenter && !isOwner) {
            setSnack("Отзыв оставляют только стороны сделки")
            return false
        }
        if (reviews.any { it.bookingId == booking.id && it.authorId == author }) {
            setSnack("Отзыв по этой аренде уже оставлен")
            return false
        }
        val review = Review(
            newId("r"),
            author,
            listingId = if (isOwner) null else booking.listingId,
            bookingId = booking.id,
            rating = rating,
            text = text,
            date = iso(LocalDate.now()),
            kind = if (isOwner) "renter" else "listing",
            targetUserId = if (isOwner) booking.renterId else null,
        )
        reviews = listOf(review) + reviews
        setSnack("Спасибо за отзыв")
        push(JSONObject().put("type", "addReview").put("bookingId", bookingId).put("rating", rating).put("text", text).put("id", review.id))
        return true
    }
    /**
     * Returns null when logged out. The id is "TB" followed by a random number from 1000 to 9999.
     */
    fun createTicket(topic: String, category: String, text: String): Ticket? {
        val uid = userId ?: return null
        val ticket = Ticket("TB" + (1000..9999).random(), uid, topic, category, text, "open", createdAt = iso(LocalDate.now()))
        tickets = listOf(ticket) + tickets
        setSnack("Обращение отправлено")
        push(
            JSONObject()
                .put("type", "createTicket")
                .put("topic", topic)
                .put("category", category)
                .put("text", text)
                .put("id", ticket.id),
        )
        return ticket
    }

    fun setTicketStatus(id: String, status: String) {
        tickets = tickets.map { if (it.id == id) it.copy(status = status) else it }
        setSnack("Обращение обновлено")
        push(JSONObject().put("type", "setTicketStatus").put("ticketId", id).put("status", status))
    }

    /**
     * available is true only for the "active" status. A note is stored only on rejection, and a
     * blank note keeps the previous one.
     */
    fun setListingStatus(id: String, status: String, note: String = "") {
        listings = listings.map {
            if (it.id != id) return@map it
            it.copy(status = status, available = status == "active", moderationNote = if (status == "rejected") note.ifBlank { it.moderationNote } else it.moderationNote)
        }
        setSnack(
            when (status) {
                "active" -> "Объявление одобрено"
                "moderation" -> "Снова на модерации"
                "paused" -> "Объявление скрыто из ленты"
                else -> "Объявление обновлено"
            },
        )
        push(JSONObject().put("type", "setListingStatus").put("listingId", id).put("status", status).apply { if (note.isNotBlank()) put("note", note) })
    }

    /**
     * The id is remembered as recent even when the listing is not loaded. Owners viewing their own
     * listing do not send a view.
     */
    fun recordListingView(listingId: String) {
        rememberRecent(listingId)
        val listing = listing(listingId) ?: return
        if (listing.ownerId == userId) return
        push(JSONObject().put("type", "recordListingView").put("listingId", listingId))
    }

    /**
     * Keeps up to 8 ids, newest first and without repeats; for example, viewing b with [a, b, c]
     * stored gives [b, a, c].
     */
    fun rememberRecent(id: String) {
        if (id.isBlank()) return
        val next = listOf(id) + recentIds().filterNot { it == id }.take(7)
        prefs().edit().putString("recentListings", JSONArray(next).toString()).apply()
    }

    /**
     * Unreadable stored JSON yields an empty list instead of an exception, and blank entries are
     * dropped.
     */
    fun recentIds(): List<String> {
        val array = runCatching { JSONArray(prefs().getString("recentListings", "[]")) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
    }


    fun recentListings(): List<Listing> = listingsByIds(listings, recentIds())

    /**
     * A null argument leaves that field unchanged. Name and city are validated to 2–80 characters
     * only when given, and bio is trimmed and cut to 500 characters.
     */
    fun updateProfile(name: String? = null, city: String? = null, bio: String? = null): Boolean {
        val uid = userId ?: return false
        val me = currentUser ?: return false
        val nextName = name?.trim() ?: me.name
        val nextCity = city?.trim() ?: me.city
        val nextBio = bio?.trim()?.take(500) ?: me.bio
        if (name != null && (nextName.length < 2 || nextName.length > 80)) {
            setSnack("Имя — от 2 до 80 символов")
            return false
        }
        if (city != null && (nextCity.length < 2 || nextCity.length > 80)) {
            setSnack("Город — от 2 до 80 символов")
            return false
        }

        users = users.map { user ->
            if (user.id != uid) user
            else {
                // The first whitespace-separated word becomes firstName, falling back to the old
                // one when blank.
                val first = nextName.split(Regex("\\s+")).firstOrNull().orEmpty().ifBlank { user.firstName }
                user.copy(name = nextName, firstName = first, city = nextCity, bio = nextBio)
            }
        }
        // A changed profile city also becomes the search city.
        city?.let { setCity(nextCity) }
        setSnack("Профиль сохранён в контуре")
        push(JSONObject().put("type", "updateProfile").apply {
            name?.let { put("name", nextName) }
            city?.let { put("city", nextCity) }
            bio?.let { put("bio", nextBio) }
        })
        return true
    }

    /**
     * The note is trimmed and must have at least 20 characters, and at most 2000 are sent. A user
     * who is already verified is refused.
     */
    fun submitKyc(note: String): Boolean {
        val body = note.trim()
        if (body.length < 20) {
            setSnack("Опишите проверку не короче 20 символов")
            return false
        }
        val uid = userId ?: return false
        if (currentUser?.kyc == KycStatus.Verified) {
            setSnack("Личность уже подтверждена")
            return false
        }
        users = users.map { if (it.id == uid) it.copy(kyc = KycStatus.Pending) else it }
        setSnack("Заявка KYC ушла администратору")
        push(JSONObject().put("type", "submitKyc").put("note", body.take(2000)))
        return true
    }

    /**
     * Owner or admin only. Title, deliveryMethod and city ignore blank values; the other fields
     * apply whenever their key is present, even as an empty string. Money values are clamped at
     * zero, and the raw patch is forwarded unchanged.
     */
    @Throws(JSONException::class)
    fun updateListing(id: String, patch: JSONObject): Boolean {
        val listing = listing(id) ?: return false
        if (listing.ownerId != userId && currentUser?.isAdmin != true) {
            setSnack("Редактировать может только владелец")
            return false
        }
        listings = listings.map {
            if (it.id != id) it
            else it.copy(
                title = patch.optString("title").ifBlank { it.title },
                description = if (patch.has("description")) patch.optString("description") else it.description,
                pricePerDay = if (patch.has("pricePerDay")) jsonMoney(patch, "pricePerDay").coerceAtLeast(0.0) else it.pricePerDay,
                deposit = if (patch.has("deposit")) jsonMoney(patch, "deposit").coerceAtLeast(0.0) else it.deposit,
                pickupNote = if (patch.has("pickupNote")) patch.optString("pickupNote") else it.pickupNote,
                deliveryMethod = patch.optString("deliveryMethod").ifBlank { it.deliveryMethod },
                instantBook = if (patch.has("instantBook")) patch.optBoolean("instantBook") else it.instantBook,
                city = patch.optString("city").ifBlank { it.city },
                district = if (patch.has("district")) patch.optString("district") else it.district,
                lat = if (patch.has("lat")) patch.optDouble("lat") else it.lat,
                lng = if (patch.has("lng")) patch.optDouble("lng") else it.lng
            )
        }
        setSnack("Объявление сохранено в контуре")
        push(JSONObject().put("type", "updateListing").put("listingId", id).put("patch", patch))
        return true
    }

    /**
     * Days held by a live booking, per busyDealDates, cannot be toggled. Closed days are kept
     * sorted.
     */
    fun toggleListingDate(id: String, date: String): Boolean {
        val listing = listing(id) ?: return false
        if (listing.ownerId != userId && currentUser?.isAdmin != true) {
            setSnack("Календарь юнита — только владельцу")
            return false
        }
        if (date in busyDealDates(id)) {
            setSnack("Этот день уже в сделке")
            return false
        }
        val has = date in listing.unavailableDates
        listings = listings.map {
            if (it.id != id) it
            else it.copy(
                unavailableDates = if (has) it.unavailableDates.filter { d -> d != date }
                else (it.unavailableDates + date).sorted()
            )
        }
        setSnack(if (has) "День открыт" else "День закрыт")
        push(JSONObject().put("type", "toggleListingDate").put("listingId", id).put("date", date))
        return true
    }

    /**
     * Only the owner of the reviewed listing can reply, once, and not to owner-about-renter
     * reviews; reviews without a listing are refused through the null check.
     */
    fun replyReview(reviewId: String, text: String): Boolean {
        val body = text.trim()
        if (body.isEmpty()) return false
        val review = reviews.firstOrNull { it.id == reviewId } ?: return false
        val item = review.listingId?.let(::listing)
        if (item == null || item.ownerId != userId) {
            setSnack("Ответить может только владелец юнита")
            return false
        }
        if (review.kind == "renter" || review.reply != null) {
            setSnack("На этот отзыв ответить нельзя")
            return false
        }
        reviews = reviews.map {
            if (it.id != reviewId) it
            else it.copy(reply = ReviewReply(userId.orEmpty(), body, iso(LocalDate.now())))
        }
        setSnack("Ответ на отзыв сохранён")
        push(JSONObject().put("type", "replyReview").put("reviewId", reviewId).put("text", body))
        return true
    }

    fun sendDealForSignature(bookingId: String) {
        push(JSONObject().put("type", "sendDealForSignature").put("bookingId", bookingId))
        setSnack("Комплект отправлен на подпись в кабинете")
    }

    fun sendDealPackToChat(bookingId: String) {
        push(JSONObject().put("type", "sendDealPackToChat").put("bookingId", bookingId))
        setSnack("Комплект отправлен в чат сделки")
    }

    fun issueSignCode(bookingId: String, channel: String) {
        push(JSONObject().put("type", "issueSignCode").put("bookingId", bookingId).put("channel", channel))
        setSnack(
            if (channel == "email") "SMTP не подключён. Код демо — во внутреннем уведомлении."
            else "Push не подключён. Уведомление в кабинете."
        )
    }

    /**
     * Keeps only digits and at most six of them; for example, "12-34 56" becomes "123456", while
     * "12345" is rejected.
     */
    fun confirmSignCode(bookingId: String, code: String) {
        val digits = code.filter(Char::isDigit).take(6)
        if (digits.length != 6) {
            setSnack("Неверный код")
            return
        }
        push(JSONObject().put("type", "confirmSignCode").put("bookingId", bookingId).put("code", digits))
        setSnack("Код отправлен на проверку")
    }




    /**
     * The id is also added to hiddenTemplateIds so later snapshot merges can keep it hidden on
     * this device.
     */
    fun deleteLandlordTemplate(id: String) {
        hiddenTemplateIds.add(id)
        landlordTemplates = landlordTemplates.filter { it.id != id }
        push(JSONObject().put("type", "deleteLandlordTemplate").put("id", id))
        setSnack("Шаблон удалён")
    }

    /**
     * Rows without an id or owner are ignored. A remembered row is unhidden and replaces any row
     * with the same id at the front.
     */
    fun rememberLandlordTemplate(row: LandlordDocTemplate) {
        if (row.id.isBlank() || row.ownerId.isBlank()) return
        hiddenTemplateIds.remove(row.id)
        landlordTemplates = listOf(row) + landlordTemplates.filter { it.id != row.id }
    }

    /**
     * Limits each owner to 8 templates and accepts files by their .docx extension only, compared
     * in lowercase.
     */
    fun uploadLandlordTemplate(filename: String, mime: String, bytes: ByteArray) {
        val mine = landlordTemplates.count { it.ownerId == userId }
        if (mine >= 8) {
            setSnack("Можно загрузить не больше 8 шаблонов.")
            return
        }
        val lower = filename.lowercase(Locale.ROOT)
        if (lower.endsWith(".doc") && !lower.endsWith(".docx")) {
            setSnack("Нужен файл .docx, не старый .doc")
            return
        }
        if (!lower.endsWith(".docx")) {
            setSnack("Нужен файл .docx")
            return
        }
        scope.launch { uploadLandlordTemplateBody(bytes, filename, mime) }
    }

    /**
     * Blank strings and a null deposit are left out of the payload.
     */
    fun patchDealFields(
        bookingId: String,
        pickupNote: String = "",
        extraTerms: String = "",
        deliveryMethod: String = "",
        deposit: Int? = null,
    ) {
        val body = JSONObject()
            .put("type", "patchDealFields")
            .put("bookingId", bookingId)
        if (pickupNote.isNotBlank()) body.put("pickupNote", pickupNote)
        if (extraTerms.isNotBlank()) body.put("extraTerms", extraTerms)
        if (deliveryMethod.isNotBlank()) body.put("deliveryMethod", deliveryMethod)
        if (deposit != null) body.put("deposit", deposit)
        push(body)
        setSnack("Поля сделки сохранены")
    }

    fun viewDealDocument(documentId: String) {
        push(JSONObject().put("type", "viewDealDocument").put("documentId", documentId))
    }

    /** Сохранить ссылки на сканы бумажной подписи (не больше 8, без пустых и повторов). */
    fun attachSmartDealPaperScans(bookingId: String, scans: List<String>) {
        // The local deal is created when missing and then replaced at the front, as in
        // patchHandover.
        val next = scans.filter { it.isNotBlank() }.distinct().take(8)
        val arr = JSONArray().apply { next.forEach { put(it) } }
        val prev = dealFor(bookingId) ?: Deal(id = "deal-$bookingId", bookingId = bookingId)
        val updated = prev.copy(
            smartDeal = prev.smartDeal.copy(
                signing = prev.smartDeal.signing.copy(paperScans = next),
            ),
        )
        deals = listOf(updated) + deals.filter { it.bookingId != bookingId }
        push(
            JSONObject()
                .put("type", "attachSmartDealPaperScans")
                .put("bookingId", bookingId)
                .put("scans", arr),
        )
        setSnack("Сканы бумажной подписи в сделке")
    }

    fun addSmartDealPaperScan(bookingId: String, url: String) {
        val current = dealFor(bookingId)?.smartDeal?.signing?.paperScans.orEmpty()
        attachSmartDealPaperScans(bookingId, current + url)
    }

    fun markSmartDealComplete(bookingId: String) {
        push(JSONObject().put("type", "markSmartDealComplete").put("bookingId", bookingId))
        setSnack("Оформление передачи закрыто")
    }

    /**
     * The default argument is read at call time from the guest bucket, and nothing is sent when
     * logged out or when the list is empty.
     */
    fun claimGuestFavorites(listingIds: List<String> = favoritesByUser["guest"].orEmpty()) {
        userId ?: return
        if (listingIds.isEmpty()) return
        val arr = JSONArray().apply { listingIds.forEach { put(it) } }
        push(JSONObject().put("type", "claimGuestFavorites").put("listingIds", arr))
    }

    // ---- Watch a city or search ----

    fun watchCity(
        city: String,
        query: String = "",
        category: String = "all",
        minPrice: Int? = null,
        maxPrice: Int? = null,
        cityScope: String = "city",
    ) {
        val uid = userId ?: return
        val c = city.split(",").first().trim()
        if (c.isBlank()) return
        val q = query.trim()
        val cat = if (category.isBlank() || category == "all") "all" else category
        // Any scope other than "all" is treated as "city".
        val scope = if (cityScope == "all") "all" else "city"
        // This key format must stay in step with watchKey, otherwise duplicate detection stops
        // matching.
        val key = listOf(uid, c.lowercase(Locale.ROOT), q.lowercase(Locale.ROOT), cat, minPrice?.toString().orEmpty(), maxPrice?.toString().orEmpty(), scope).joinToString("|")
        if (cityWatches.any { watchKey(it) == key }) {
            setSnack("Подписка уже есть")
            return
        }
        val watch = CityWatch(
            id = newId("w"),
            userId = uid,
            city = c,
            createdAt = iso(LocalDate.now()),
            query = q,
            category = cat,
            minPrice = minPrice,
            maxPrice = maxPrice,
            cityScope = if (scope == "all") "all" else "city",
        )
        cityWatches = listOf(watch) + cityWatches
        setSnack("Сообщим в приложении, когда появится совпадение")
        push(
            JSONObject()
                .put("type", "watchCity")
                .put("city", c)
                .put("query", watch.query)
                .put("category", watch.category)
                .put("cityScope", watch.cityScope)
                .apply {
                    if (minPrice != null) put("minPrice", minPrice)
                    if (maxPrice != null) put("maxPrice", maxPrice)
                },
        )
    }

    /**
     * Removes only plain city watches, those with no query and category all or blank, so saved
     * searches for that city remain.
     */
    fun unwatchCity(city: String) {
        val uid = userId ?: return
        val key = city.split(",").first().trim().lowercase(Locale.ROOT)
        cityWatches = cityWatches.filterNot {
            it.userId == uid && it.city.lowercase(Locale.ROOT) == key && it.query.isBlank() && (it.category.isBlank() || it.category == "all")
        }
        setSnack("Подписка снята")
        push(JSONObject().put("type", "unwatchCity").put("city", city))
    }

    fun unwatchSearch(id: String) {
        val uid = userId ?: return
        cityWatches = cityWatches.filterNot { it.id == id && it.userId == uid }
        setSnack("Подписка снята")
        push(JSONObject().put("type", "unwatchSearch").put("id", id))
    }






    fun updateNotificationPrefs(next: NotificationPrefs) {
        val uid = userId ?: return
        users = users.map { if (it.id == uid) it.copy(notificationPrefs = next) else it }
        setSnack("Настройки уведомлений сохранены")
        push(JSONObject()
            .put("type", "updateNotificationPrefs")
            .put("prefs", JSONObject()
                .put("email", JSONObject().put("message", next.emailMessage).put("booking", next.emailBooking).put("deal", next.emailDeal))
                .put("push", JSONObject().put("message", next.pushMessage).put("booking", next.pushBooking).put("deal", next.pushDeal))))
    }

    /**
     * Builds the same pipe-joined key as watchCity from a stored watch, normalizing city, query,
     * category and scope the same way.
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
     * Validates title, category, photos and place in that order, setting a snack and returning
     * null at the first failure. The new listing starts in moderation and unavailable, so
     * filteredListings hides it until approved.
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
        // Inline data: URLs are dropped, so only photos already stored as links count, and the
        // first one becomes the cover.
        val realPhotos = photos.filter { it.isNotBlank() && !it.startsWith("data:") }
        if (realPhotos.isEmpty()) { setSnack("Добавьте фото"); return null }

        val place = cityPlace(cityLine) ?: run { setSnack("Выберите город"); return null }
        if (place.city.isBlank()) { setSnack("Выберите город"); return null }

        // A pin counts only when it is clearly away from the 0/0 placeholder
        val useGps = abs(pinLat) > 0.01 || abs(pinLng) > 0.01
        val lat = if (useGps) pinLat else place.lat
        val lng = if (useGps) pinLng else place.lng
        // Reached when no pin was placed and the chosen place has no coordinates.
        if (lat == 0.0 && lng == 0.0) { setSnack("Поставьте точку: выберите город из списка или включите геопозицию"); return null }

        val item = Listing(
            id = id,
            title = title,
            category = category.ifBlank { "other" },
            subcategory = brand.ifBlank { "Другое" },
            brand = brand,
            model = model,
            pricePerDay = pricePerDay.toDouble(),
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

    /**
     * Only records a purchase and marks the listing boosted locally. A listing promotion is sent
     * to the portal with a fixed 7-day length.
     */
    fun buyPromotion(title: String, amount: Int, listingId: String? = null) {
        val item = Purchase(id = newId("p"), userId = userId, title = title, amount = amount, date = iso(LocalDate.now()))
        purchases = listOf(item) + purchases
        if (listingId != null) {
            listings = listings.map { listing ->
                if (listing.id == listingId) listing.copy(boosted = true) else listing
            }
        }
        setSnack("Запись создана. Оплаты через провайдера нет.")
        val payload = JSONObject()
            .put("type", "buyPromotion")
            .put("title", title)
            .put("amount", amount)
            .put("id", item.id)
        if (listingId != null) payload.put("listingId", listingId).put("days", 7)
        push(payload)
    }

    /**
     * Self-blocks are ignored, and a repeat block adds no duplicate row but is still pushed.
     */
    fun blockUser(id: String) {
        val uid = userId ?: return
        if (id == uid) return
        if (userBlocks.none { it.blockerId == uid && it.blockedId == id }) {
            userBlocks = userBlocks + UserBlock(blockerId = uid, blockedId = id)
            blockedUsers = myBlockedIds()
        }
        setSnack("Пользователь заблокирован")
        push(JSONObject().put("type", "blockUser").put("userId", id))
    }

    fun setKyc(id: String, kyc: KycStatus, note: String = "") {
        users = users.map { if (it.id == id) it.copy(kyc = kyc) else it }
        notify(id, if (kyc == KycStatus.Verified) "Верификация пройдена" else "Статус KYC обновлён", kyc.label())
        setSnack("${person(id)?.firstName}: KYC")
        push(JSONObject()
            .put("type", "setKyc")
            .put("userId", id)
            .put("kyc", kyc.wire())
            .apply { if (note.isNotBlank()) put("note", note) })
    }

    fun currentUserName(): String = currentUser?.name.orEmpty()

    /** Имя другой стороны переписки (или сторон, через запятую). */
    fun conversationOtherName(c: Conversation, selfName: String): String =
        c.participantIds.filter { it != userId }.mapNotNull { person(it)?.name }.filter { it != selfName }
            .joinToString(", ").ifBlank { if (c.support) "Поддержка" else "Собеседник" }

    /** Фото документа для умной сделки: загружается и добавляется к страницам сделки. */
    suspend fun smartDealMediaCaptured(booking: Booking, jpeg: ByteArray) {
        val url = withContext(Dispatchers.IO) { ContourClient.uploadPhoto(portalUrl, jpeg, sessionToken) }
        addSmartDealPhoto(booking.id, url)
    }

    /**
     * Messages of one conversation in the order they were appended or received.
     */
    fun thread(conversationId: String): List<ChatMessage> = messages.filter { it.conversationId == conversationId }

    private fun addSystem(conversationId: String, text: String) {
        // System messages carry system = true and also update the conversation preview.
        messages = messages + ChatMessage(newId("m"), conversationId, "system", text, clock(), system = true)
        conversations = conversations.map {
            if (it.id == conversationId) it.copy(lastMessage = text, lastTime = clock()) else it
        }
    }

    /**
     * Adds a local notice only and pushes nothing; the portal's own notices replace these on the
     * next applied snapshot.
     */
    private fun notify(to: String, title: String, text: String) {
        notices = listOf(Notice(id = newId("n"), userId = to, title = title, text = text)) + notices
    }

    private fun pushStatus(id: String, status: String) {
        push(JSONObject()
            .put("type", "setBookingStatus")
            .put("bookingId", id)
            .put("status", status))
    }

    /**
     * pending is raised synchronously, before the coroutine starts, so a pull that begins
     * afterward already sees it. The URL is captured at call time.
     */
    private fun push(action: JSONObject) {
        val url = portalUrl
        pending += 1
        scope.launch { pushAction(url, action) }
    }

    private fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch { pollLoop() }
    }

    fun refresh() {
        scope.launch { refreshAll() }
    }

    /**
     * Falls back to local filtering only while the server catalog is empty and reports no total.
     */
    fun feedListings(): List<Listing> =
        if (catalogItems.isEmpty() && catalogTotal <= 0) filteredListings() else catalogItems

    fun loadCatalog(reset: Boolean = false) {
        scope.launch { loadCatalogSuspend(reset) }
    }




    /**
     * Gathers listing ids referenced by bookings and conversations that are not loaded and not yet
     * tried, then fetches them in one request.
     */
    fun hydrateSessionListings() {
        val ids = buildSet {
            for (booking in bookings) {
                if (booking.listingId.isNotBlank()) add(booking.listingId)
            }
            for (conversation in conversations) {
                conversation.listingId?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }.filter { id ->
            listing(id) == null && id !in sessionHydrateTried
        }
        if (ids.isEmpty()) return
        // Ids are marked tried before the request, so a failed fetch is not retried in this
        // session.
        sessionHydrateTried.addAll(ids)
        scope.launch {
            val base = portalUrl
            val loaded = withContext(Dispatchers.IO) {
                runCatching {
                    // The ids are comma-joined and URL-encoded into a single query, with a limit
                    // of 50 rows.
                    val q = URLEncoder.encode(ids.joinToString(","), "UTF-8")
                    val json = JSONObject(fetch("$base/api/listings?ids=$q&limit=50&offset=0"))
                    val arr = json.optJSONArray("listings") ?: JSONArray()
                    buildList {
                        for (i in 0 until arr.length()) arr.getJSONObject(i).toListingOrNull()?.let { add(it) }
                    }
                }.getOrDefault(emptyList())
            }
            // Merges against the list as it is when the response arrives, adding only ids not
            // already present.
            listings = listings + loaded.filter { row -> listings.none { it.id == row.id } }
        }
    }

    /**
     * Returns early when every recent id is already loaded; otherwise it requests ids one by one
     * and skips any that fail.
     */
    fun hydrateRecent() {
        val ids = recentIds()
        if (ids.isEmpty()) return
        val missing = ids.filter { id -> listing(id) == null }
        if (missing.isEmpty()) return
        scope.launch {
            val base = portalUrl
            val loaded = withContext(Dispatchers.IO) {
                ids.mapNotNull { id ->
                    runCatching {
                        val json = JSONObject(fetch("$base/api/listings/$id"))
                        json.optJSONObject("listing")?.toListingOrNull()
                    }.getOrNull()
                }
            }
            listings = listings + loaded.filter { row -> listings.none { it.id == row.id } }
        }
    }

    /** ИИ-поиск по фразе; найденные юниты, которых ещё нет в сторе, подгружаются. */
    suspend fun aiSearch(query: String): AiSearchResult = try {
        val root = withContext(Dispatchers.IO) { AiClient.search(userId.orEmpty(), query, city) }
        val ids = AiClient.hitIds(root)
        ids.forEach { ensureListing(it) }
        AiSearchResult(ids, AiClient.clean(AiClient.resultOf(root), "note").ifBlank { null })
    } catch (e: Exception) {
        setSnack("ИИ-поиск недоступен")
        AiSearchResult(emptyList(), null)
    }

    /** GET к порталу с токеном сессии; тело ответа, либо исключение при ошибке. */
    private fun fetch(url: String): String = ContourClient.fetch(url, sessionToken)

    /**
     * Any parse failure becomes null, so a single bad row is skipped rather than failing the whole
     * page.
     */
    private fun JSONObject.toListingOrNull(): Listing? = runCatching { parseListing(this) }.getOrNull()

    /**
     * Returns the cached table for ten minutes; for example, a table fetched 9 minutes ago is
     * reused, while one from 11 minutes ago is refetched. On failure it returns null and leaves
     * the old cache in place.
     */
    suspend fun liveFx(): FxTable? {
        val now = System.currentTimeMillis()
        val cached = fxCache
        // Cached rates are reused for ten minutes.
        if (cached != null && now - fxCachedAt < 10 * 60 * 1000L) return cached
        return try {
            withContext(Dispatchers.IO) { fetchLiveFxTable() }.also {
                fxCache = it
                fxCachedAt = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * pending is checked before and after the network call, so an action pushed during the fetch
     * still blocks the result.
     */
    internal suspend fun pull(force: Boolean = false) {
        if (!force && pending > 0) return
        val base = portalUrl
        try {
            val snap = withContext(Dispatchers.IO) {
                pullSnap(base, force)
            }
            if (!force && pending > 0) return
            // A null snapshot is treated as a successful contact with nothing to apply.
            if (snap == null) {
                portalStatus = PortalStatus.Online
                portalError = null
                return
            }
            // Ignore snapshots older than the one already applied unless forced.
            if (!force && snap.revision < lastRevision) return
            // For example, with lastRevision 12: revision 11 is ignored, 12 is not reapplied, and
            // 13 is applied; force applies any of them.
            if (force || snap.revision != lastRevision) applySnapshot(snap)
            portalStatus = PortalStatus.Online
            portalError = null
        } catch (err: Exception) {
            portalStatus = PortalStatus.Offline
            portalError = err.message?.take(120)
        }
    }


    /**
     * Reset loads from offset 0 and replaces the items; otherwise it appends the next page at the
     * current item count.
     */
    internal suspend fun loadCatalogSuspend(reset: Boolean) {
        val base = portalUrl
        val offset = if (reset) 0 else catalogItems.size
        // Only the latest load applies its answer: one started for an older query, category, city or scope is dropped.
        val run = ++catalogRun
        catalogLoading = true
        try {
            val page = withContext(Dispatchers.IO) { loadCatalogPage(base, offset) }
            // A newer load started meanwhile, so this answer is dropped without touching any
            // state.
            if (run != catalogRun) return
            listings = rememberCatalogRows(listings, page.listings)
            catalogTotal = page.total
            catalogItems = if (reset) page.listings else {
                val seen = catalogItems.mapTo(HashSet()) { it.id }
                // seen.add returns false for ids already shown, so overlapping pages do not
                // duplicate rows.
                catalogItems + page.listings.filter { seen.add(it.id) }
            }
            catalogOffset = catalogItems.size
            catalogHasMore = catalogOffset < catalogTotal
        } catch (_: Exception) {
            // Only a failed reset that left the feed empty falls back to up to 48 locally filtered
            // listings, with paging turned off.
            if (run == catalogRun && reset && catalogItems.isEmpty()) {
                catalogItems = filteredListings().take(48)
                catalogTotal = catalogItems.size
                catalogHasMore = false
            }
        } finally {
            // Only the latest run clears the flag, so an older run finishing late cannot hide a
            // load still in progress.
            if (run == catalogRun) catalogLoading = false
        }
    }

    fun loadMoreCatalog() {
        if (!catalogLoading && catalogHasMore) loadCatalog(reset = false)
    }

    /**
     * Pages through the whole catalog until the total is reached or a page comes back empty, then
     * adds only ids not already in listings. A failure on any page discards everything collected.
     */
    fun loadMapCatalog() {
        scope.launch {
            val base = portalUrl
            runCatching {
                withContext(Dispatchers.IO) {
                val collected = mutableListOf<Listing>()
                var offset = 0
                while (true) {
                    val page = loadCatalogPage(base, offset)
                    collected.addAll(page.listings)
                    offset += page.listings.size
                    if (offset >= page.total || page.listings.isEmpty()) break
                }
                    collected
                }
            }.onSuccess { rows ->
                val seen = listings.mapTo(HashSet()) { it.id }
                listings = listings + rows.filter { seen.add(it.id) }
            }
        }
    }

    /**
     * Skips blank ids, loaded ids and ids already tried; marking an id tried before the request
     * means a failure is not retried.
     */
    fun ensureListing(id: String) {
        if (id.isBlank() || listing(id) != null) return
        if (!sessionHydrateTried.add(id)) return
        scope.launch {
            val base = portalUrl
            val loaded = withContext(Dispatchers.IO) {
                runCatching {
                    JSONObject(fetch("$base/api/listings/$id"))
                        .optJSONObject("listing")
                        ?.toListingOrNull()
                }.getOrNull()
            }
            if (loaded != null) {
                listings = rememberCatalogRows(listings, listOf(loaded))
            }
        }
    }

    /**
     * Replaces every list except listings and landlord templates, which are merged through
     * helpers. It drops block rows with blank ids, rebuilds blockedUsers, and then fetches any
     * listings the new bookings or chats refer to.
     */
    internal fun applySnapshot(snap: ContourSnapshot) {
        lastRevision = snap.revision
        users = snap.users
        listings = absorbListings(listings, snap.listings, userId)
        bookings = snap.bookings
        conversations = snap.conversations
        messages = snap.messages
        notices = snap.notices
        reviews = snap.reviews
        tickets = snap.tickets
        documents = snap.documents
        dealDocuments = snap.dealDocuments
        purchases = snap.purchases
        deals = snap.deals
        favoritesByUser = snap.favoritesByUser
        userBlocks = snap.userBlocks.filter { it.blockerId.isNotBlank() && it.blockedId.isNotBlank() }
        blockedUsers = myBlockedIds()
        cityWatches = snap.cityWatches
        landlordTemplates = absorbLandlordTemplates(
            landlordTemplates, snap.landlordTemplates, userId, hiddenTemplateIds
        )
        hydrateSessionListings()
    }

    /**
     * Throws when attach has not supplied an Application.
     */
    internal fun prefs(): SharedPreferences {
        return app?.getSharedPreferences("fenvolia", Application.MODE_PRIVATE)
            ?: error("Store not attached")
    }
}
