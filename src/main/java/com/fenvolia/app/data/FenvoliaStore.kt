package com.fenvolia.app.data

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-wide state + the main REST surfaces. Compose recomposes automatically
 * whenever a mutableStateOf changes.
 */
object FenvoliaStore {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main keeps the Compose
     * state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var app: Application? = null
    private var catalogOffset = 0
    private var fxCache: FxTable? = null
    private var fxCachedAt = 0L
    internal var lastRevision = 0
    internal var pending = 0
    private var pollJob: Job? = null
    internal val sessionHydrateTried = mutableSetOf<String>()

    // ─── Core state
    var userId by mutableStateOf<String?>(null); internal set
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
    var favoritesByUser by mutableStateOf<Map<String, List<String>>>(emptyMap()); private set
    var blockedUsers by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * This is a plain var rather than mutableStateOf, so changing it alone does not trigger
     * recomposition.
     */
    private var userBlocks: List<UserBlock> = emptyList()
    var cityWatches by mutableStateOf<List<CityWatch>>(emptyList()); private set
    /** Шаблоны договоров собственника. */
    var landlordTemplates by mutableStateOf<List<LandlordDocTemplate>>(emptyList()); private set

    // Шаблоны, скрытые локально на этом устройстве.
    internal val hiddenTemplateIds = mutableSetOf<String>()

    // ─── Search / filters — UI
    var query by mutableStateOf(""); var category by mutableStateOf("all")
    var city by mutableStateOf("Москва, Арбат")
    // Координаты для «рядом»; 0.0/0.0 — геоточка не выбрана (см. hasOrigin).
    var originLat by mutableStateOf(0.0); private set
    var originLng by mutableStateOf(0.0); private set
    var locale by mutableStateOf("ru"); private set

    var role by mutableStateOf("renter")
    var snack by mutableStateOf<String?>(null)

    // ─── Портал
    var portalUrl by mutableStateOf("https://www.portal.example"); internal set
    var portalStatus by mutableStateOf<PortalStatus>(PortalStatus.Connecting); internal set
    var portalError by mutableStateOf<String?>(null); private set
    var sessionToken by mutableStateOf<String?>(null); internal set

    // ─── Каталог с сервера: накопленная выдача, общее число, загрузка, есть ли ещё страницы.
    var catalogItems by mutableStateOf<List<Listing>>(emptyList()); private set
    var catalogTotal by mutableStateOf(0); private set          // сколько всего на сервере
    var catalogLoading by mutableStateOf(false); private set
    var catalogHasMore by mutableStateOf(false); private set

    var cityScope by mutableStateOf("all")
    // Объекты для карты.
    var mapListings by mutableStateOf<List<Listing>>(emptyList()); internal set

    // ─── Session
    val currentUser: User? get() = users.firstOrNull { it.id == userId }
    val isLoggedIn: Boolean get() = userId != null

    fun attach(application: Application) {
        app = application
        with(prefs()) {
            // The stored URL is normalized and then written back, so prefs always hold the
            // normalized form.
            portalUrl = normalizePortalUrl(getString("portalUrl", "https://www.portal.example"))
            edit().putString("portalUrl", portalUrl).apply()
            // Пользователь восстанавливается только при сохранённой сессии.
            sessionToken = getString("sessionToken", null)
            // A saved userId is ignored unless a non-blank session token was also stored, so a
            // stale user id never logs anyone in without a session.
            userId = if (sessionToken.isNullOrBlank()) null else getString("userId", null)
            locale = getString("locale", "ru") ?: "ru"
            // Missing keys read as 0f, which hasGeoPin rejects, so an unset origin stays unset.
            getFloat("originLat", 0f).toDouble().let { lat ->
                getFloat("originLng", 0f).toDouble().let { lng ->
                    if (hasGeoPin(lat, lng)) { originLat = lat; originLng = lng }
                }
            }
        }
        // Status is reset before polling and the refresh start, so the UI shows Connecting until
        // they report.
        portalStatus = PortalStatus.Connecting

        startPolling()
        scope.launch { attachRefresh() }
    }

    fun connectPortal(url: String) {
        val clean = normalizePortalUrl(url)
        portalUrl = clean
        prefs().edit().putString("portalUrl", clean).apply()
        // Revisions from the previous portal mean nothing on the new one, so polling starts again
        // from zero.
        lastRevision = 0          // новый портал — ревизии с нуля
        portalStatus = PortalStatus.Connecting
        portalError = null
        scope.launch { connectPortalRefresh(clean) }
    }

    /** Есть ли геоточка. */
    fun hasOrigin(): Boolean = hasGeoPin(originLat, originLng)

    fun setOrigin(lat: Double, lng: Double, nearby: Boolean = false) {
        // Points that hasGeoPin rejects, such as 0.0/0.0, are ignored, so this call never clears
        // an existing origin.
        if (!hasGeoPin(lat, lng)) return
        originLat = lat; originLng = lng
        // Coordinates are persisted as Float, so after a restart attach restores slightly rounded
        // values rather than the exact doubles.
        prefs().edit().putFloat("originLat", lat.toFloat()).putFloat("originLng", lng.toFloat()).apply()
        if (nearby) {
            city = cityLineOf(nearestCity(lat, lng))
            // The text before the first comma becomes the short name, e.g. "Москва, Арбат" gives
            // "Москва". A line with no comma is used whole.
            snack = "Рядом: ${city.split(",")[0]}"
        }
    }

    fun applyLocale(code: String) {
        // Any unsupported code falls back to "ru", and that fallback is what gets persisted.
        locale = if (code in setOf("en", "zh", "hi", "es", "fr", "ar", "bn", "pt", "ru", "ur")) code else "ru"
        prefs().edit().putString("locale", locale).apply()
    }

    // ─── Lookups
    fun person(id: String) = users.firstOrNull { it.id == id }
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
        desc = "", ok = "", no = "", lat = 0.0,
        address = "", neighborhood = "", priceHr = 0.0, priceDay = 0.0, priceMo = 0,
        deposit = "", rules = "", house = "", amenities = emptyList(),
        checkin = emptyList()
    )

}
