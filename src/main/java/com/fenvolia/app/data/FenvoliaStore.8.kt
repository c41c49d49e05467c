package com.fenvolia.app.data

import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object FenvoliaStore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val hiddenTemplateIds = mutableSetOf<String>()

    fun deleteLandlordTemplate(id: String) {
        hiddenTemplateIds.add(id)
        landlordTemplates = landlordTemplates.filter { it.id != id }
        push(JSONObject().put("type", "deleteLandlordTemplate").put("id", id))
        setSnack("Шаблон удалён")
    }

    fun rememberLandlordTemplate(row: LandlordDocTemplate) {
        // Rows with a blank id or owner are ignored.
        if (row.id.isBlank() || row.ownerId.isBlank()) return
        // Remembering a template again undoes an earlier deletion of that id.
        hiddenTemplateIds.remove(row.id)
        landlordTemplates = listOf(row) + landlordTemplates.filter { it.id != row.id }
    }

    fun uploadLandlordTemplate(filename: String, mime: String, bytes: ByteArray) {
        // The limit of 8 counts only the current user's templates.
        val mine = landlordTemplates.count { it.ownerId == userId }
        if (mine >= 8) {
            setSnack("Можно загрузить не больше 8 шаблонов.")
            return
        }
        val lower = filename.lowercase(Locale.ROOT)
        // A ".docx" name never ends with ".doc", so this branch catches only the old format and
        // gives it its own message.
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
        // Blank strings are left out, so they never clear a field, but a deposit of 0 is sent.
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
        // Blanks and repeats are dropped before the cap, so up to 8 distinct links are kept, each
        // at its first position.
        val next = scans.filter { it.isNotBlank() }.distinct().take(8)
        val arr = JSONArray().apply { next.forEach { put(it) } }
        // With no deal for the booking, a local one with id "deal-<bookingId>" is created.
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
        // Past 8 scans the new url is cut by take(8), and a repeat is dropped by distinct(), but
        // the request is still pushed.
        attachSmartDealPaperScans(bookingId, current + url)
    }

    fun markSmartDealComplete(bookingId: String) {
        push(JSONObject().put("type", "markSmartDealComplete").put("bookingId", bookingId))
        setSnack("Оформление передачи закрыто")
    }

    /**
     * The default reads the guest favorites at call time. Nothing is sent when signed out or when
     * the list is empty.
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
        // Only the part before the first comma is kept, so "Moscow, Russia" becomes "Moscow".
        val c = city.split(",").first().trim()
        if (c.isBlank()) return
        val q = query.trim()
        val cat = if (category.isBlank() || category == "all") "all" else category
        // Any value other than "all" is stored as "city".
        val scope = if (cityScope == "all") "all" else "city"
        // Duplicate-watch key. For example, user "u1", city "Berlin, DE", query " Bike ", default
        // category and no prices give "u1|berlin|bike|all|||city".
        val key = listOf(uid, c.lowercase(Locale.ROOT), q.lowercase(Locale.ROOT), cat, minPrice?.toString().orEmpty(), maxPrice?.toString().orEmpty(), scope).joinToString("|")
        if (cityWatches.any { watchKey(it) == key }) {
            setSnack("Подписка уже есть")
            return
        }
        val watch = CityWatch(
            id = newId("w"),
            userId = uid,
            city = c,
            createdOn = iso(LocalDate.now()),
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

    fun unwatchCity(city: String) {
        val uid = userId ?: return
        val key = city.split(",").first().trim().lowercase(Locale.ROOT)
        cityWatches = cityWatches.filterNot {
            // Removes only plain city watches with no query and category "all", whatever their
            // prices or scope. Saved searches are removed through unwatchSearch.
            it.userId == uid && it.city.lowercase(Locale.ROOT) == key && it.query.isBlank() && (it.category.isBlank() || it.category == "all")
        }
        setSnack("Подписка снята")
        push(JSONObject().put("type", "unwatchCity").put("city", city))
    }

    fun unwatchSearch(id: String) {
        val uid = userId ?: return
        // Only the current user's watch is removed.
        cityWatches = cityWatches.filterNot { it.id == id && it.userId == uid }
        setSnack("Подписка снята")
        push(JSONObject().put("type", "unwatchSearch").put("id", id))
    }

}
