// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

fun haystack(l: JSONObject): String =
    listOf("title", "brand", "model", "description", "subcategory", "category", "city", "district")
        .joinToString(" ") { l.s(it) }.lowercase()

/** Listings a viewer may fetch by id, in the order asked, for GET /api/catalog?ids= and /api/listings?ids=. */
fun Portal.byIds(ids: List<String>, viewer: String?): List<JSONObject> =
    ids.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        .mapNotNull { id -> listing(id)?.takeIf { visible(it, viewer) } }
        .map { publicListing(it) }

/**
 * POST /api/catalog: the body of ContourClient.searchCatalog (query, limit, offset, filters{category,
 * city, cityScope, sort, minPrice, maxPrice}, origin{lat,lng}, ids). Filters may also sit at the top
 * level. Answers {listings, total, source}.
 */
fun Portal.search(body: JSONObject, viewer: String?): JSONObject {
    val ids = body.strings("ids") + listOf(body.s("id"), body.s("")).filter { it.isNotBlank() }
    if (ids.isNotEmpty()) {
        val rows = byIds(ids, viewer)
        return obj("listings" to rows, "total" to rows.size, "source" to "portal")
    }
    val f = body.optJSONObject("filters") ?: body
    val category = f.s("category").ifBlank { "all" }
    val city = f.s("city").split(",").first().trim().lowercase()
    val cityOnly = f.s("cityScope") == "city" && city.isNotBlank()
    val query = words(body.s("query"))
    val minPrice = f.money("minPrice")
    val maxPrice = if (f.has("maxPrice")) f.money("maxPrice") else Double.MAX_VALUE
    val origin = body.optJSONObject("origin")
    val lat = origin?.optDouble("lat", 0.0) ?: 0.0
    val lng = origin?.optDouble("lng", 0.0) ?: 0.0
    val hasOrigin = origin != null && (lat != 0.0 || lng != 0.0)
    val matched = listings.filter { l ->
        val text = haystack(l)
        val price = l.money("pricePerDay")
        l.s("status") == "active" && l.optBoolean("available", true) &&
            (category == "all" || l.s("category") == category) &&
            query.all { text.contains(it) } &&
            (!cityOnly || l.s("city").lowercase() == city || l.s("district").lowercase() == city) &&
            price >= minPrice && price <= maxPrice
    }.map { publicListing(it) }
    if (hasOrigin) matched.forEach { l ->
        if (l.optDouble("lat", 0.0) != 0.0 || l.optDouble("lng", 0.0) != 0.0) {
            l.put("distanceKm", (km(lat, lng, l.optDouble("lat"), l.optDouble("lng")) * 10).roundToInt() / 10.0)
        }
    }
    val sorted = when (f.s("sort")) {
        "distance" -> matched.sortedBy { it.optDouble("distanceKm", 0.0) }
        "spread" -> spread(matched)
        else -> matched.sortedByDescending { it.optBoolean("boosted") } // newest: list order, boosted first
    }
    val limit = body.optInt("limit", 48).coerceIn(1, 200)
    val offset = body.optInt("offset", 0).coerceAtLeast(0)
    return obj("listings" to sorted.drop(offset).take(limit), "total" to sorted.size, "source" to "portal")
}

/** Round-robin over cities, so a map page shows every city before a second row of any. */
private fun spread(rows: List<JSONObject>): List<JSONObject> {
    val groups = rows.groupBy { it.s("city") }.values.map { it.toMutableList() }
    return buildList { while (groups.any { it.isNotEmpty() }) groups.forEach { g -> if (g.isNotEmpty()) add(g.removeAt(0)) } }
}

private fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = Math.toRadians(1.0)
    val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

/** GET /api/fx as ContourClient.liveFx reads it: units per one USD, from the stand-in's own fixed table. */
fun fxTable(): JSONObject = obj(
    "ok" to true, "base" to "USD", "updatedAt" to today(), "source" to "stand-in", "stale" to false,
    "rates" to mapOf("USD" to 1.0, "RUB" to 90.0, "EUR" to 0.92, "AED" to 3.6725, "TRY" to 34.0, "KZT" to 480.0, "CNY" to 7.2),
)
