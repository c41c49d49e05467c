package com.fenvolia.app.data

import android.app.Application
import android.content.SharedPreferences
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FenvoliaStore {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main keeps state writes on
     * one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var app: Application? = null
    internal var pending = 0
    internal var lastRevision = 0

    // Listing ids already requested from the portal, so each is fetched at most once per session.
    internal val sessionHydrateTried = mutableSetOf<String>()
    internal val hiddenTemplateIds = mutableSetOf<String>()
    private var userBlocks: List<UserBlock> = emptyList()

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
        // Ids are marked as tried before the request, so a failed or empty fetch is not retried
        // this session.
        sessionHydrateTried.addAll(ids)
        scope.launch {
            val port = portalUrl
            val loaded = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                runCatching {
                    // All ids travel as one comma-joined query value, encoded once as a whole.
                    val q = URLEncoder.encode(ids.joinToString(","), "UTF-8")
                    val json = JSONObject(fetch("$port/api/listings?ids=$q&limit=50&offset=0"))
                    val arr = json.optJSONArray("listings") ?: JSONArray()
                    buildList {
                        for (i in 0 until arr.length()) arr.getJSONObject(i).toListingOrNull()?.let { add(it) }
                    }
                }.getOrDefault(emptyList())
            }
            // This runs on Main after the fetch, so it merges against the current listings. Rows
            // already present are kept and only unseen ids are appended.
            listings = listings + loaded.filter { row -> listings.none { it.id == row.id } }
        }
    }

    fun hydrateRecent() {
        val ids = recentIds()
        if (ids.isEmpty()) return
        val missing = ids.filter { id -> listing(id) == null }
        if (missing.isEmpty()) return
        scope.launch {
            val port = portalUrl
            val loaded = withContext(Dispatchers.IO) {
                ids.mapNotNull { id ->
                    runCatching {
                        val json = JSONObject(fetch("$port/api/listings/$id"))
                        json.optJSONObject("listing")?.toListingOrNull()
                    }.getOrNull()
                }
            }
            listings = listings + loaded.filter { row -> listings.none { it.id == row.id } }
        }
    }

    private var fxCache: FxTable? = null
    private var fxCachedAt = 0L
    suspend fun liveFx(): FxTable? {
        val now = System.currentTimeMillis()
        val cached = fxCache
        // Cached rates are reused for ten minutes.
        if (cached != null && now - fxCachedAt < 10 * 60 * 1000L) return cached
        return try {
            withContext(Dispatchers.IO) { liveFxTable() }.also {
                fxCache = it
                fxCachedAt = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Unforced pulls are skipped while pending is above zero, and pending is checked again after
     * the fetch because it can change while suspended. A forced pull ignores it both times.
     */
    internal suspend fun pull(force: Boolean = false) {
        if (!force && pending > 0) return
        val port = portalUrl
        try {
            val snap = withContext(Dispatchers.IO) {
                snapshotPull(port, force)
            }
            if (!force && pending > 0) return
            // A null snapshot still counts as reaching the portal, so status goes Online with
            // nothing to apply.
            if (snap == null) {
                portalStatus = PortalStatus.Online
                portalError = null
                return
            }
            // Ignore snapshots older than the one already applied unless forced.
            if (!force && snap.revision < lastRevision) return
            if (force || snap.revision != lastRevision) applySnapshot(snap)
            portalStatus = PortalStatus.Online
            portalError = null
        } catch (err: Exception) {
            portalStatus = PortalStatus.Offline
            // The stored error message is capped at 120 characters.
            portalError = err.message?.take(120)
        }
    }

    private var catalogOffset = 0

    internal suspend fun loadCatalogSuspend(reset: Boolean) {
        val port = portalUrl
        val offset = if (reset) 0 else catalogItems.size
        catalogLoading = true
        try {
            val page = withContext(Dispatchers.IO) { loadCatalogPage(port, offset) }
            listings = rememberCatalogRows(listings, page.listings)
            catalogTotal = page.total
            catalogItems = if (reset) page.listings else {
                // seen.add returns false for an id already present, which also drops repeats
                // within the same page.
                val seen = catalogItems.mapTo(HashSet()) { it.id }
                catalogItems + page.listings.filter { seen.add(it.id) }
            }
            catalogOffset = catalogItems.size
            catalogHasMore = catalogOffset < catalogTotal
        } catch (_: Exception) {
            // A failed first load with nothing shown falls back to up to 48 local listings, and
            // paging stops.
            if (reset && catalogItems.isEmpty()) {
                catalogItems = filteredListings().take(48)
                catalogTotal = catalogItems.size
                catalogHasMore = false
            }
        } finally {
            catalogLoading = false
        }
    }

    fun loadMoreCatalog() {
        if (!catalogLoading && catalogHasMore) loadCatalog(reset = false)
    }

    fun loadMapCatalog() {
        scope.launch {
            val port = portalUrl
            runCatching {
                withContext(Dispatchers.IO) {
                val collected = mutableListOf<Listing>()
                var offset = 0
                while (true) {
                    val page = loadCatalogPage(port, offset)
                    collected.addAll(page.listings)
                    offset += page.listings.size
                    // An empty page also ends the loop, so a total larger than what the portal
                    // serves cannot spin forever.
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

    fun ensureListing(id: String) {
        if (id.isBlank() || listing(id) != null) return
        // The add fails when this id was already tried, so each id is requested at most once.
        if (!sessionHydrateTried.add(id)) return
        scope.launch {
            val port = portalUrl
            val loaded = withContext(Dispatchers.IO) {
                runCatching {
                    JSONObject(fetch("$port/api/listings/$id"))
                        .optJSONObject("listing")
                        ?.toListingOrNull()
                }.getOrNull()
            }
            if (loaded != null) {
                listings = rememberCatalogRows(listings, listOf(loaded))
            }
        }
    }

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
        // Blocks with a blank blocker or blocked id are dropped.
        userBlocks = snap.userBlocks.filter { it.blockerId.isNotBlank() && it.blockedId.isNotBlank() }
        blockedUsers = myBlockedIds()
        cityWatches = snap.cityWatches
        landlordTemplates = absorbLandlordTemplates(
            landlordTemplates, snap.landlordTemplates, userId, hiddenTemplateIds
        )
        // Fetches listings that bookings or conversations reference but the snapshot did not
        // include.
        hydrateSessionListings()
    }

    /**
     * Throws until an Application has been attached.
     */
    internal fun prefs(): SharedPreferences {
        return app?.getSharedPreferences("fenvolia", Application.MODE_PRIVATE)
            ?: error("Store not attached")
    }
}
