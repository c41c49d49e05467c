/*
 * Sends JSON POST requests to the server's AI endpoints and provides helpers to read the replies.
 * Each request method builds a JSON body, usually including FenvoliaStore.locale, and hands it to
 * post. post sends the request synchronously and throws on any failure.
 */
package com.fenvolia.app.data

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Client des API IA (analyse d'annonce, recherche, assistant, négociation, modération, prix). */
object AiClient {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * One shared client serves every call: 12 s to connect, 25 s to read and 20 s to write.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Blocks the calling thread until the reply arrives; the Authorization header is added only
     * when a non-blank session token is stored.
     */
    fun post(path: String, actorId: String, body: JSONObject): JSONObject {
        // Trailing slashes are stripped from portalUrl, so a base ending in a slash and a path
        // starting with one join with a single slash.
        val req = Request.Builder()
            .url(FenvoliaStore.portalUrl.trim().trimEnd('/') + path)
            .post(body.toString().toRequestBody(jsonType))
            .header("Content-Type", "application/json")
            .apply { FenvoliaStore.sessionToken?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") } }
            .build()
        http.newCall(req).execute().use { response ->
            val text = response.body?.string() ?: error("empty")
            // A body that is not JSON fails with just the HTTP status, whatever that status was.
            val json = runCatching { JSONObject(text) }
                .getOrElse { error("HTTP ${response.code}") }
            // A failed status with a JSON body throws that body's error text, falling back to the
            // status code.
            if (!response.isSuccessful) error(json.optString("error", "HTTP ${response.code}"))
            return json
        }
    }

    /** Analyse IA d'une annonce à partir des photos et des champs saisis. */
    fun analyzeListing(
        actorId: String,
        photos: List<String>,
        category: String,
        city: String,
        brand: String,
        model: String,
        title: String,
    ): JSONObject {
        // A blank category is sent as all.
        val body = JSONObject()
            .put("photos", JSONArray(photos))
            .put("category", category.ifBlank { "all" })
            .put("city", city)
            .put("locale", FenvoliaStore.locale)
            .put("brand", brand)
            .put("model", model)
            .put("title", title)
        // Throws when the reply has no result object, so callers get the payload itself or an
        // exception.
        return post("/api/ai/listing/analyze", actorId, body).optJSONObject("result")
            ?: error("empty")
    }

    /** Recherche IA d'annonces. */
    fun search(actorId: String, query: String, city: String): JSONObject =
        post("/api/ai/search", actorId.ifBlank { "guest" }, JSONObject()
            .put("query", query).put("city", city).put("locale", FenvoliaStore.locale))

    /** Assistant IA : question optionnellement contextualisée à une annonce. */
    fun assistant(actorId: String, question: String, listingId: String = ""): JSONObject {
        val body = JSONObject()
            .put("question", question)
            .put("locale", FenvoliaStore.locale)
        // Without a listing the key is left out entirely rather than sent empty.
        if (listingId.isNotBlank()) body.put("listingId", listingId)
        return post("/api/ai/assistant", actorId.ifBlank { "guest" }, body)
    }

    /** Négociation IA d'une réservation. */
    fun deal(actorId: String, bookingId: String): JSONObject =
        post("/api/ai/deal", actorId, JSONObject().put("bookingId", bookingId).put("locale", FenvoliaStore.locale))

    /**
     * Unlike deal, sends no locale and takes the actor from the stored user id.
     */
    fun smartDeal(bookingId: String): JSONObject =
        post("/api/ai/smart-deal", FenvoliaStore.userId.orEmpty(), JSONObject().put("bookingId", bookingId))

    fun moderate(actorId: String, listingId: String): JSONObject = post(
        "/api/ai/moderation",
        actorId,
        JSONObject().put("listingId", listingId).put("locale", FenvoliaStore.locale),
    )

    /**
     * Sends the listing's fields with a rental length that defaults to three days.
     */
    fun price(listing: Listing, durationDays: Int = 3): JSONObject = post(
        "/api/ai/price",
        FenvoliaStore.userId.orEmpty(),
        JSONObject()
            .put("listingId", listing.id)
            .put("brand", listing.brand)
            .put("model", listing.model)
            .put("category", listing.category)
            .put("city", listing.city)
            .put("title", listing.title)
            .put("durationDays", durationDays)
            .put("locale", FenvoliaStore.locale),
    )

    /** Extrait le payload `result` s'il existe, sinon renvoie la racine. */
    fun resultOf(root: JSONObject): JSONObject = root.optJSONObject("result") ?: root

    /**
     * Gives an empty string for a missing key, JSON null, blank text or the literal text null;
     * other values such as 5 come back as their text, 5.
     */
    fun clean(obj: JSONObject, key: String): String = if (obj.has(key) && !obj.isNull(key)) obj.optString(key, "")
        .takeIf { it.isNotBlank() && it != "null" }.orEmpty() else ""

    /**
     * Looks in result.listings, then result.items, then top-level items; entries that are not
     * objects or lack a non-blank id are skipped, so [{id:a},{}] gives [a].
     */
    fun hitIds(root: JSONObject): List<String> {
        val r = root.optJSONObject("result")
        val arr = r?.optJSONArray("listings")
            ?: r?.optJSONArray("items")
            ?: root.optJSONArray("items")
            ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("id")?.takeIf { s -> s.isNotBlank() } }
    }

    /**
     * A missing key gives an empty list; blank entries are dropped and non-string entries are
     * turned into text.
     */
    fun stringList(obj: JSONObject, key: String): List<String> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
    }
}
