/*
 * Talks to a Fenvolia server over HTTP with OkHttp and turns its JSON replies into the app's model
 * objects. ContourClient builds each request, attaches an optional Bearer token through withAuth,
 * and runs it synchronously on one of three clients picked by timeout profile. It then hands the
 * parsed root object to the top-level parse functions, which share the helpers mapObjects,
 * stringList and nullableString. Every call blocks the calling thread, so Android requires these
 * calls to run off the main thread. Server-side failures mostly surface as IllegalStateException
 * carrying the server's error text or "HTTP <code>", while transport failures escape from execute
 * as IOException.
 */
package com.fenvolia.app.data

import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP-клиент сервера Fenvolia: контур (/api/contour), авторизация (/api/auth),
 * загрузки файлов, каталог (/api/catalog) и курсы валют (/api/fx).
 *
 * Bearer-токен сессии прокидывается в Authorization.
 */
object ContourClient {
    /**
     * Shared content type for JSON bodies; the image fallback loop in uploadBytes builds its own
     * type without a charset.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * General-purpose client for contour, auth, catalog, fetch and fx calls: 8 s to connect, 12 s
     * per read or write, and OkHttp may retry a failed connection.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Short timeouts and no retry keep discoverPortal quick: a host that never accepts the
     * connection is abandoned after the 3-second connect timeout instead of stalling the scan.
     */
    private val probeHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    /**
     * Used for multipart and Base64 uploads, whose larger bodies get 20 s per read and write
     * instead of 12 s.
     */
    private val uploadHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Есть ли по base-url рабочий Fenvolia-сервер: запрашивает /api/version
     * и проверяет ответ.
     */
    @Throws(IOException::class)
    fun probe(baseUrl: String): Boolean {
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        // A non-2xx status or a body that is not a JSON object yields false rather than an
        // exception, but connection errors still propagate as IOException to the caller.
        val versionReq = Request.Builder()
            .url("$base/api/version")
            .get()
            .header("Accept", "application/json")
            .build()
        // use closes the response on every return path, including the early return false.
        probeHttp.newCall(versionReq).execute().use { res ->
            if (!res.isSuccessful) return false
            val version = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull() ?: return false
            return version.optString("app") == "fenvolia" || version.optBoolean("")
        }
    }

    /** Первый отвечающий адрес из предпочтительного и известных кандидатов (без повторов). */
    fun discoverPortal(preferred: String): String {
        // The preferred address goes first and is followed by PORTAL_CANDIDATES, each passed
        // through normalizePortalUrl; distinct keeps the first occurrence, so an address spelled
        // twice is probed only once and the preferred one keeps its priority.
        val ordered = (listOf(preferred) + PORTAL_CANDIDATES).map { normalizePortalUrl(it) }.distinct()
        for (base in ordered) {
            // runCatching turns an IOException or any other failure into false, so one dead host
            // does not abort the scan; probes run one after another, so the total wait grows with
            // each unreachable candidate ahead of a live one.
            if (runCatching { probe(base) }.getOrDefault(false)) return base
        }
        // When no candidate answers, the normalized preferred address is still returned, so the
        // result alone does not show whether any probe succeeded.
        return normalizePortalUrl(preferred)
    }

    /**
     * A null, empty or whitespace-only token adds no Authorization header, and the request goes
     * out anonymously.
     */
    private fun Request.Builder.withAuth(token: String?): Request.Builder = apply {
        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
    }

    /** GET контура; возвращает null, если сервер ответил "unchanged". */
    fun get(baseUrl: String, revision: Int = 0, token: String? = null): ContourSnapshot? {
        val since = if (revision > 0) "" + revision else ""
        val url = contourUrl(baseUrl) + "?catalog=0" + since
        val req = Request.Builder().url(url).get().withAuth(token).build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            // A missing body throws "empty", and a body that is not JSON throws JSONException from
            // the constructor, so get never returns null because of a failure.
            val root = JSONObject(res.body?.string() ?: throw IllegalStateException("empty"))
            // null is reserved for the server's unchanged flag and means there is no new snapshot;
            // every error path throws instead.
            if (root.optBoolean("unchanged")) return null
            return parseSnapshot(root)
        }
    }

    /** POST /api/contour с действием; возвращает актуальный snapshot контура. */
    fun post(baseUrl: String, token: String?, action: JSONObject): ContourSnapshot {
        // The caller's action object is nested under the key action, so the server receives
        // {"action": {...}}.
        val body = JSONObject().put("action", action).toString().toRequestBody(JSON)
        val req = Request.Builder()
            .url(contourUrl(baseUrl))
            .post(body)
            .header("Content-Type", "application/json")
            .withAuth(token)
            .build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string() ?: throw IllegalStateException("empty")
            if (!res.isSuccessful) {
                // runCatching also covers error bodies that are not JSON; a blank or missing error
                // field falls back to a message such as "HTTP 500".
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(msg.ifBlank { "HTTP ${res.code}" })
            }
            // A successful post always returns a full snapshot; unlike get, it has no unchanged
            // shortcut.
            return parseSnapshot(JSONObject(text))
        }
    }

    /** Вход: ({ error, token, user }); возвращает пару token+user. */
    fun login(baseUrl: String, login: String, password: String): Pair<String, User> {
        // Credentials travel in the JSON body, and no token is attached because the session does
        // not exist yet.
        val payload = JSONObject()
            .put("action", "login")
            .put("login", login)
            .put("password", password)
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val req = Request.Builder()
            .url("$base/api/auth")
            .post(payload.toString().toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string() ?: throw IllegalStateException("empty")
            // On a 2xx reply an unparseable body rethrows the JSONException; on a failed reply an
            // empty object stands in, so the message falls back to the HTTP code.
            val json = runCatching { JSONObject(text) }.getOrElse { if (res.isSuccessful) throw it else JSONObject() }
            if (!res.isSuccessful) {
                throw IllegalStateException(json.optString("error").ifBlank { "HTTP ${res.code}" })
            }
            // The user object is checked before the token, so a reply missing both reports "user".
            val token = json.optString("token")
            val user = json.optJSONObject("user") ?: throw IllegalStateException("user")
            if (token.isBlank()) throw IllegalStateException("token")
            // Returns the pair with the token first and the parsed user second.
            return token to parseUser(user)
        }
    }

    /** Выход на сервере. */
    @Throws(IOException::class, JSONException::class)
    fun logout(baseUrl: String, token: String?) {
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val payload = JSONObject().put("action", "logout").toString()
        val req = Request.Builder()
            .url("$base/api/auth")
            .post(payload.toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .withAuth(token)
            .build()
        // The response is closed at once without checking its status, so a non-2xx reply is
        // ignored and only network errors from execute reach the caller.
        http.newCall(req).execute().close()
    }

    /** Загрузка фото (JPEG); возвращает адрес сохранённого файла. */
    fun uploadPhoto(baseUrl: String, jpeg: ByteArray, token: String? = null): String =
        uploadBytes(baseUrl, jpeg, "photo.jpg", "image/jpeg", token, purpose = null)

    /** Загрузка вложения в чат (purpose=chat). */
    fun uploadChatFile(
        baseUrl: String,
        bytes: ByteArray,
        filename: String,
        mime: String,
        token: String? = null,
    ): String {
        // A blank MIME type is replaced because toMediaType rejects a string it cannot parse; any
        // non-image type later makes uploadBytes skip its JSON fallback.
        val safeMime = mime.ifBlank { "application/octet-stream" }
        return uploadBytes(baseUrl, bytes, filename, safeMime, token, purpose = "chat")
    }

    /** Загрузка шаблона документа арендодателя на /api/templates. */
    fun uploadTemplate(
        baseUrl: String,
        bytes: ByteArray,
        filename: String,
        mime: String,
        token: String? = null,
    ): LandlordDocTemplate {
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        // The multipart form carries the file part and purpose=template, and a blank MIME type
        // falls back to application/octet-stream as in uploadChatFile.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, bytes.toRequestBody((mime.ifBlank { "application/octet-stream" }).toMediaType()))
            .addFormDataPart("purpose", "template")
            .build()
        val req = Request.Builder().url("$base/api/templates").post(body).withAuth(token).build()
        uploadHttp.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (!res.isSuccessful) {
                val msg = json?.optString("error").orEmpty()
                throw IllegalStateException(msg.ifBlank { "HTTP ${res.code}" })
            }
            // Even a 2xx reply fails when it lacks a template object; the server's error text is
            // used if present, otherwise "upload".
            val template = json?.optJSONObject("template") ?: throw IllegalStateException(json?.optString("error").orEmpty().ifBlank { "upload" })
            return parseLandlordTemplate(template)
        }
    }

    /**
     * Сначала multipart на /api/photo и /api/uploads; для изображений затем
     * JSON fallback (jpegBase64/file/action.uploadPhoto) на /api/photo,
     * /api/uploads, /api/public-url и /api/contour.
     */
    private fun uploadBytes(
        baseUrl: String,
        bytes: ByteArray,
        filename: String,
        mime: String,
        token: String?,
        purpose: String?,
    ): String {
        // Endpoints are tried in order; a non-2xx reply, a body that is not JSON, or a reply
        // without a URL moves on to the next one, while an IOException from execute ends the whole
        // upload.
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val endpoints = listOf("/api/photo", "/api/uploads")

        for (path in endpoints) {
            // The form is rebuilt on each pass, and the purpose part is only added when purpose is
            // non-blank, so photo uploads carry just the file part.
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, bytes.toRequestBody(mime.toMediaType()))
                .apply { if (!purpose.isNullOrBlank()) addFormDataPart("purpose", purpose) }
                .build()
            val req = Request.Builder()
                .url("$base$path")
                .post(body)
                .withAuth(token)
                .build()
            uploadHttp.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                // return@use null only leaves the use block, so the loop continues with the next
                // endpoint after the response is closed.
                if (!res.isSuccessful) return@use null
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return@use null
                // The URL is accepted either from a single photo object or from the first element
                // of a photos array.
                val photo = json.optJSONObject("photo") ?: json.optJSONArray("photos")?.optJSONObject(0)
                val url = photo?.optString("url").orEmpty()
                // This return leaves uploadBytes itself through the inline use block, which still
                // closes the response.
                if (url.isNotBlank()) return storedMediaUrl(base, url)
            }
        }

        // Files whose MIME type is not image/ never reach the JSON fallback and fail here once
        // both multipart endpoints have been tried.
        if (!mime.startsWith("image/")) throw IllegalStateException("upload")

        // NO_WRAP keeps the Base64 text on one line, without the line breaks the default flags
        // would insert into the JSON string.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // The same Base64 string appears three times, so the body is about four times the size of
        // the image: a 1 MB JPEG becomes roughly 1.33 MB of text per copy, about 4 MB in total.
        val jsonPayload = JSONObject()
            .put("jpegBase64", b64)
            .put("file", b64)
            .put("action", JSONObject().put("type", "uploadPhoto").put("jpegBase64", b64))
            .toString()
        // The JSON fallback walks its four endpoints in the order shown, with the same success and
        // skip rules as the multipart loop above.
        for (path in listOf("/api/photo", "/api/uploads", "/api/public-url", "/api/contour")) {
            val body = jsonPayload.toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("$base$path")
                .post(body)
                .withAuth(token)
                .build()
            uploadHttp.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return@use null
                val json = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull() ?: return@use null
                val url = (json.optJSONObject("photo") ?: json.optJSONArray("photos")?.optJSONObject(0))
                    ?.optString("url").orEmpty()
                if (url.isNotBlank()) return storedMediaUrl(base, url)
            }
        }
        // Reached only after every multipart and JSON attempt has failed to produce a URL.
        throw IllegalStateException("upload")
    }

    private fun storedMediaUrl(_root: String, url: String): String {
        val clean = url.trim()
        // Предпочитаем относительный путь /api/media/<id>, если он есть в адресе
        val mediaPattern = Regex("""/api/media/[A-Za-z0-9._-]+""", RegexOption.IGNORE_CASE)
        val stored = mediaPattern.find(clean)?.value
        if (!stored.isNullOrBlank()) return stored
        // Without a media path, absolute http(s) URLs are kept whole, and relative ones get a
        // leading slash: "uploads/a.jpg" becomes "/uploads/a.jpg".
        return when {
            clean.startsWith("http://") || clean.startsWith("https://") -> clean
            clean.startsWith("/") -> clean
            else -> "/$clean"
        }
    }

    /** POST /api/catalog — серверный запрос каталога. */
    fun searchCatalog(
        baseUrl: String,
        token: String?,
        query: String,
        category: String,
        city: String,
        cityScope: String,
        limit: Int,
        offset: Int,
        lat: Double? = null,
        lng: Double? = null,
        sort: String = "newest",
        ids: List<String> = emptyList(),
        id: String = "",
    ): CatalogPage {
        val body = JSONObject().apply {
            if (ids.isNotEmpty()) put("ids", JSONArray(ids))
            if (id.isNotBlank()) put("", id)
            put("query", query)
            put("limit", limit)
            put("offset", offset)
            // Only the text before the first comma of city is sent, so "Казань, Татарстан" becomes
            // "Казань"; any cityScope other than exactly "city" is sent as "all", and the price,
            // rating, availability and date filters are fixed to their widest values.
            put(
                "filters",
                JSONObject()
                    .put("category", category)
                    .put("city", city.split(",").first().trim())
                    .put("cityScope", if (cityScope == "city") "city" else "all")
                    .put("sort", sort)
                    .put("minPrice", 0)
                    .put("maxPrice", 10_000_000)
                    .put("minRating", 0)
                    .put("availableOnly", false)
                    .put("verifiedOnly", false)
                    .put("startDate", "")
                    .put("endDate", ""),
            )
            // An origin is sent only when both coordinates are present; a single coordinate is
            // ignored.
            if (lat != null && lng != null) {
                put("origin", JSONObject().put("lat", lat).put("lng", lng))
            }
        }
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val req = Request.Builder()
            .url("$base/api/catalog")
            .post(body.toString().toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .withAuth(token)
            .build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string() ?: throw IllegalStateException("empty")
            // On failure, any error text in the body is discarded and only the status code is
            // reported.
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            val root = JSONObject(text)
            val arr = root.optJSONArray("listings")
            // A missing listings array gives an empty page, and elements that are not objects are
            // skipped; total defaults to 0 when absent.
            val list = if (arr == null) emptyList() else buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { add(parseListing(it)) }
                }
            }
            // A blank source is reported as "client".
            return CatalogPage(
                listings = list,
                total = root.optInt("total"),
                source = root.optString("source").ifBlank { "client" },
            )
        }
    }

    /** Объявления по списку id (GET /api/catalog?ids=...). */
    fun listingsByIds(baseUrl: String, token: String?, ids: List<String>): List<Listing> {
        // An empty id list returns immediately, without any network call.
        if (ids.isEmpty()) return emptyList()
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        // The ids are joined with commas and then URL-encoded as one value, so ["a1","b2"] is sent
        // as a1%2Cb2, and spaces inside ids become '+'.
        val q = URLEncoder.encode(ids.joinToString(","), Charsets.UTF_8.name())
        val req = Request.Builder()
            .url("$base/api/catalog?ids=$q")
            .get()
            .withAuth(token)
            .build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            val root = JSONObject(res.body?.string() ?: throw IllegalStateException("empty"))
            // A reply without a listings array gives an empty list rather than an error.
            val arr = root.optJSONArray("listings") ?: return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { add(parseListing(it)) }
                }
            }
        }
    }

    /** Простой GET; тело ответа, при ошибке — исключение с кодом из ответа. */
    fun fetch(url: String, token: String?): String {
        // The URL is used exactly as given, without the base-URL handling the other methods apply.
        val req = Request.Builder().url(url).get().header("Accept", "application/json").withAuth(token).build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // The body is read before the check, but on failure only the status code is reported.
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            return text
        }
    }

    /** /api/fx — курсы валют. */
    fun liveFx(baseUrl: String): FxTable {
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val req = Request.Builder()
            .url("$base/api/fx")
            .get()
            .header("Accept", "application/json")
            .build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string() ?: throw IllegalStateException("empty")
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            val root = JSONObject(text)
            if (!root.optBoolean("", true)) {
                throw IllegalStateException(root.optString("error"))
            }
            val ratesObj = root.optJSONObject("rates") ?: throw IllegalStateException("")
            val rates = mutableMapOf("" to 1.0)
            // Keys are uppercased, so "usd" and "USD" fill the same entry and the later one wins;
            // zero, negative or non-numeric rates fall to 0.0 or below and are dropped.
            val keys = ratesObj.keys()
            while (keys.hasNext()) {
                val rawKey = keys.next()
                val key = rawKey.uppercase()
                val per = ratesObj.optDouble(rawKey, 0.0)
                if (per > 0.0) rates[key] = per
            }
            // A blank source is reported as "live", and stale is false when the field is absent.
            return FxTable(
                rates,
                root.optString(""),
                root.optString("source").ifBlank { "live" },
                root.optBoolean("stale"),
            )
        }
    }

    /**
     * Shared by get and post, so both contour calls reach the same path.
     */
    private fun contourUrl(baseUrl: String): String = baseUrl.trim().trimEnd(*charArrayOf()) + "/api/contour"
}


/**
 * Each array goes through mapObjects, so a missing key gives an empty list; the server's
 * notifications array fills notices. Because several parsers read id with getString, one element
 * without an id aborts the whole snapshot with a JSONException.
 */
fun parseSnapshot(root: JSONObject): ContourSnapshot = ContourSnapshot(
    revision = root.optInt("revision", 0),
    users = root.optJSONArray("users").mapObjects(::parseUser),
    listings = root.optJSONArray("listings").mapObjects(::parseListing),
    bookings = root.optJSONArray("bookings").mapObjects(::parseBooking),
    conversations = root.optJSONArray("conversations").mapObjects(::parseConversation),
    messages = root.optJSONArray("messages").mapObjects(::parseMessage),
    notices = root.optJSONArray("notifications").mapObjects(::parseNotice),
    reviews = root.optJSONArray("reviews").mapObjects(::parseReview),
    tickets = root.optJSONArray("tickets").mapObjects(::parseTicket),
    documents = root.optJSONArray("documents").mapObjects(::parseDoc),
    dealDocuments = root.optJSONArray("dealDocuments").mapObjects(::parseDealDocument),
    purchases = root.optJSONArray("purchases").mapObjects(::parsePurchase),
    deals = root.optJSONArray("deals").mapObjects(::parseDeal),
    favoritesByUser = parseStringListMap(root.optJSONObject("favoritesByUser")),
    blockedUsers = stringList(root.optJSONArray("blockedUsers")),
    userBlocks = root.optJSONArray("userBlocks").mapObjects(::parseUserBlock),
    cityWatches = root.optJSONArray("cityWatches").mapObjects(::parseCityWatch),
    landlordTemplates = root.optJSONArray("landlordTemplates").mapObjects(::parseLandlordTemplate)
)

/**
 * Missing ids become empty strings rather than errors.
 */
private fun parseUserBlock(o: JSONObject): UserBlock =
    UserBlock(blockerId = o.optString("blockerId"), blockedId = o.optString("blockedId"))

/**
 * A missing id throws. firstName falls back to the first word of name ("Anna Petrova" gives
 * "Anna"). A missing referralCode becomes the first six characters of the id, uppercased
 * ("u1a2b3c4" gives "U1A2B3"). blurb repeats bio, and isAdmin is also true for the id "admin".
 */
fun parseUser(o: JSONObject): User = User(
    id = o.getString("id"),
    name = o.optString("name"),
    firstName = o.optString("firstName").ifBlank { o.optString("name").substringBefore(" ") },
    city = o.optString("city"),
    phone = o.optString("phone"),
    avatar = o.optString("avatar"),
    bio = o.optString("bio"),
    kyc = parseKyc(o.optString("kyc")),
    renterRating = o.optDouble("renterRating", 0.0),
    landlordRating = o.optDouble("landlordRating", 0.0),
    isAdmin = o.optBoolean("isAdmin") || o.optString("id") == "admin",
    blurb = o.optString("bio"),
    email = o.optString("email"),
    country = o.optString("country").ifBlank { "Россия" },
    listingsCount = o.optInt("listingsCount"),
    rentalsCount = o.optInt("rentalsCount"),
    referralCode = o.optString("referralCode").ifBlank { o.optString("id").take(6).uppercase() },
    referredBy = o.optString("referredBy"),
    verified = o.optBoolean("verified") || o.optString("kyc") == "verified",
    reviewsCount = o.optInt("reviewsCount"),
    notificationPrefs = parseNotificationPrefs(o.optJSONObject("notificationPrefs"))
)

/**
 * A missing prefs object, a missing channel or a missing key all give false, because a null from
 * the safe calls does not equal true.
 */
private fun parseNotificationPrefs(o: JSONObject?): NotificationPrefs {
    val email = o?.optJSONObject("email")
    val push = o?.optJSONObject("push")
    return NotificationPrefs(
        emailMessage = email?.optBoolean("message") == true,
        emailBooking = email?.optBoolean("booking") == true,
        emailDeal = email?.optBoolean("deal") == true,
        pushMessage = push?.optBoolean("message") == true,
        pushBooking = push?.optBoolean("booking") == true,
        pushDeal = push?.optBoolean("deal") == true
    )
}

/**
 * minPrice and maxPrice become null when the key is absent or JSON null, which keeps "no bound"
 * distinct from a bound of 0.
 */
private fun parseCityWatch(o: JSONObject): CityWatch = CityWatch(
    id = o.optString("id"),
    userId = o.optString("userId"),
    city = o.optString("city"),
    createdAt = o.optString("createdAt"),
    query = o.optString("query"),
    category = o.optString("category").ifBlank { "all" },
    minPrice = if (o.has("minPrice") && !o.isNull("minPrice")) o.optInt("minPrice") else null,
    maxPrice = if (o.has("maxPrice") && !o.isNull("maxPrice")) o.optInt("maxPrice") else null,
    cityScope = o.optString("cityScope").ifBlank { "city" }
)

fun parseListing(o: JSONObject): Listing {
    // stringList keeps blank entries, so a blank first image switches image to the image field
    // while images itself is kept unchanged.
    val imgs = stringList(o.optJSONArray("images"))
    // Если первый элемент images пустой или его нет, берём поле image
    val mainImage = imgs.firstOrNull().orEmpty().ifBlank { o.optString("image") }
    val terms = stringList(o.optJSONArray("terms"))
    val unavailable = stringList(o.optJSONArray("unavailableDates"))
    // currency defaults to RUB and is uppercased, verified defaults to true, and favoritesCount is
    // read from the favorites key. An explicit available flag wins; without one, a listing counts
    // as available unless its status is "paused". An empty images array becomes a one-element list
    // holding mainImage, or an empty list when mainImage is blank.
    return Listing(
        id = o.getString("id"),
        title = o.optString("title"),
        category = o.optString("category"),
        subcategory = o.optString("subcategory"),
        brand = o.optString("brand"),
        model = o.optString("model"),
        pricePerDay = jsonMoney(o, "pricePerDay"),
        deposit = jsonMoney(o, "deposit"),
        currency = o.optString("currency").ifBlank { "RUB" }.uppercase(),
        city = o.optString("city"),
        district = o.optString("district"),
        distanceKm = o.optDouble("distanceKm", 0.0),
        rating = o.optDouble("rating", 0.0),
        reviewsCount = o.optInt("reviewsCount"),
        image = mainImage,
        ownerId = o.optString("ownerId"),
        description = o.optString("description"),
        terms = terms,
        unavailableDates = unavailable,
        verified = o.optBoolean("verified", true),
        boosted = o.optBoolean("boosted"),
        images = if (imgs.isEmpty()) listOfNotNull(mainImage.ifBlank { null }) else imgs,
        lat = o.optDouble("lat", 0.0),
        lng = o.optDouble("lng", 0.0),
        status = o.optString("status").ifBlank { "active" },
        specs = parseSpecs(o.optJSONArray("specs")),
        available = if (o.has("available")) o.optBoolean("available", true) else o.optString("status") != "paused",
        views = o.optInt("views"),
        favoritesCount = o.optInt("favorites"),
        instantBook = o.optBoolean("instantBook"),
        pickupNote = o.optString("pickupNote"),
        deliveryMethod = o.optString("deliveryMethod").ifBlank { "meetup" },
        moderationNote = o.optString("moderationNote"),
        paidPlacement = o.optBoolean("paidPlacement"),
        paidMonthlyFee = jsonMoney(o, "paidMonthlyFee")
    )
}

/**
 * A missing id throws. status goes through parseBookingStatus, and blank times default to 10:00
 * and 18:00.
 */
private fun parseBooking(o: JSONObject): Booking = Booking(
    id = o.getString("id"),
    listingId = o.optString("listingId"),
    renterId = o.optString("renterId"),
    ownerId = o.optString("ownerId"),
    startDate = o.optString("startDate"),
    endDate = o.optString("endDate"),
    total = o.optInt("total"),
    status = parseBookingStatus(o.optString("status")),
    message = o.optString("message"),
    signedByOwner = o.optBoolean("signedByOwner"),
    signedByRenter = o.optBoolean("signedByRenter"),
    startTime = o.optString("startTime").ifBlank { "10:00" },
    endTime = o.optString("endTime").ifBlank { "18:00" },
    proposedStartDate = o.optString("proposedStartDate"),
    proposedEndDate = o.optString("proposedEndDate")
)

/**
 * A null side yields empty photo and check lists.
 */
private fun parseHandoverSide(o: JSONObject?): HandoverSide = HandoverSide(
    photos = stringList(o?.optJSONArray("photos")),
    checks = stringList(o?.optJSONArray("checks"))
)

/**
 * Each optional nesting level may be missing; a missing level falls back to the defaults idle,
 * passport, none and signing method none, and false for flags. The server key return fills
 * returning.
 */
private fun parseDeal(o: JSONObject): Deal {
    val h = o.optJSONObject("handover")
    val sd = o.optJSONObject("smartDeal")
    val sg = sd?.optJSONObject("signing")
    return Deal(
        id = o.optString("id"),
        bookingId = o.optString("bookingId"),
        handover = DealHandover(
            pickup = parseHandoverSide(h?.optJSONObject("pickup")),
            returning = parseHandoverSide(h?.optJSONObject("return"))
        ),
        smartDeal = SmartDeal(
            stage = sd?.optString("stage").orEmpty().ifBlank { "idle" },
            documentType = sd?.optString("documentType").orEmpty().ifBlank { "passport" },
            pages = stringList(sd?.optJSONArray("pages")),
            match = sd?.optString("match").orEmpty().ifBlank { "none" },
            packWithoutMatch = sd?.optBoolean("packWithoutMatch") ?: false,
            ocrConfigured = sd?.optJSONObject("ocr")?.optBoolean("configured") ?: false,
            error = sd?.optString("error").orEmpty(),
            signing = SmartDealSigning(
                method = sg?.optString("method").orEmpty().ifBlank { "none" },
                tenantSigned = sg?.optBoolean("tenantSigned") ?: false,
                landlordSigned = sg?.optBoolean("landlordSigned") ?: false,
                paperScans = stringList(sg?.optJSONArray("paperScans"))
            )
        ),
        signIssuedTo = o.optJSONObject("signChallenge")?.optString("issuedTo").orEmpty()
    )
}


/**
 * Also used directly by uploadTemplate; bytes is 0 when the key is absent or JSON null.
 */
fun parseLandlordTemplate(o: JSONObject): LandlordDocTemplate = LandlordDocTemplate(
    id = o.optString("id"),
    ownerId = o.optString("ownerId"),
    filename = o.optString("filename"),
    extractedText = o.optString("extractedText"),
    placeholders = stringList(o.optJSONArray("placeholders")),
    createdAt = o.optString("createdAt"),
    bytes = if (o.has("bytes") && !o.isNull("bytes")) o.optInt("bytes") else 0
)

/**
 * Every key of unreadByUser is copied with optInt, so non-numeric counts become 0, and a missing
 * object gives an empty map; a missing id throws.
 */
private fun parseConversation(o: JSONObject): Conversation {
    val unread = mutableMapOf<String, Int>()
    val u = o.optJSONObject("unreadByUser")
    if (u != null) {
        val keys = u.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            unread[k] = u.optInt(k)
        }
    }
    return Conversation(
        id = o.getString("id"),
        listingId = o.nullableString("listingId"),
        bookingId = o.nullableString("bookingId"),
        participantIds = stringList(o.optJSONArray("participantIds")),
        lastMessage = o.optString("lastMessage"),
        lastTime = o.optString("lastTime"),
        unreadByUser = unread,
        support = o.optBoolean("support")
    )
}

/**
 * Every field is optional; missing values become empty strings or false.
 */
private fun parseMessage(o: JSONObject): ChatMessage = ChatMessage(
    id = o.optString("id"),
    conversationId = o.optString("conversationId"),
    fromId = o.optString("fromId"),
    text = o.optString("text"),
    time = o.optString("time"),
    system = o.optBoolean("system"),
    photoUrl = o.optString("photoUrl")
)

/**
 * href is null rather than empty when absent, null or blank; type defaults to "system".
 */
private fun parseNotice(o: JSONObject): Notice = Notice(
    id = o.optString("id"),
    userId = o.optString("userId"),
    title = o.optString("title"),
    text = o.optString("text"),
    href = o.nullableString("href"),
    read = o.optBoolean("read"),
    type = o.optString("type").ifBlank { "system" },
    time = o.optString("time")
)

/**
 * A reply is built only when a reply object is present; otherwise it is null. kind defaults to
 * "listing".
 */
private fun parseReview(o: JSONObject): Review {
    val r = o.optJSONObject("reply")
    return Review(
        id = o.optString("id"),
        authorId = o.optString("authorId"),
        listingId = o.nullableString("listingId"),
        bookingId = o.nullableString("bookingId"),
        rating = o.optInt("rating"),
        text = o.optString("text"),
        date = o.optString("date"),
        kind = o.optString("kind").ifBlank { "listing" },
        targetUserId = o.nullableString("targetUserId"),
        reply = r?.let { ReviewReply(it.optString("authorId"), it.optString("text"), it.optString("date")) }
    )
}

/**
 * status defaults to "open" and priority to "medium"; replies that are not objects are skipped.
 */
private fun parseTicket(o: JSONObject): Ticket = Ticket(
    id = o.optString("id"),
    userId = o.optString("userId"),
    topic = o.optString("topic"),
    category = o.optString("category"),
    text = o.optString("text"),
    status = o.optString("status").ifBlank { "open" },
    priority = o.optString("priority").ifBlank { "medium" },
    createdAt = o.optString("createdAt"),
    replies = o.optJSONArray("replies").mapObjects(::parseTicketReply)
)

private fun parseTicketReply(o: JSONObject): TicketReply = TicketReply(
    id = o.optString("id"),
    authorId = o.optString("authorId"),
    text = o.optString("text"),
    createdAt = o.optString("createdAt")
)

/**
 * The document and deal ids accept snake_case keys with camelCase fallbacks, while createdAt is
 * read only from created_at.
 */
private fun parseDealDocument(o: JSONObject): DealDocument = DealDocument(
    documentId = o.optString("document_id").ifBlank { o.optString("id") },
    dealId = o.optString("deal_id").ifBlank { o.optString("dealId") },
    title = o.optString("title"),
    status = o.optString("status"),
    createdAt = o.optString("created_at"),
    body = o.optString("body")
)

/**
 * bookingId is null when absent or blank, and userIds may be empty.
 */
private fun parseDoc(o: JSONObject): DocItem = DocItem(
    id = o.optString("id"),
    title = o.optString("title"),
    type = o.optString("type"),
    status = o.optString("status"),
    date = o.optString("date"),
    bookingId = o.nullableString("bookingId"),
    userIds = stringList(o.optJSONArray("userIds"))
)

/**
 * userId may be null, and type defaults to "feed".
 */
private fun parsePurchase(o: JSONObject): Purchase = Purchase(
    id = o.optString("id"),
    userId = o.nullableString("userId"),
    title = o.optString("title"),
    amount = o.optInt("amount"),
    date = o.optString("date"),
    type = o.optString("type").ifBlank { "feed" }
)


/**
 * Each spec object supplies a label and a value, both empty when missing.
 */
private fun parseSpecs(a: JSONArray?): List<Spec> = a.mapObjects { s ->
    Spec(s.optString("label"), s.optString("value"))
}

/**
 * Each key maps to its string list, and a value that is not an array gives an empty list.
 */
private fun parseStringListMap(o: JSONObject?): Map<String, List<String>> {
    if (o == null) return emptyMap()
    val m = mutableMapOf<String, List<String>>()
    val keys = o.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        m[k] = stringList(o.optJSONArray(k))
    }
    return m
}

/**
 * Matching ignores case, and any unknown or empty value maps to None.
 */
fun parseKyc(raw: String): KycStatus = when (raw.lowercase()) {
    "verified" -> KycStatus.Verified
    "pending" -> KycStatus.Pending
    "rejected" -> KycStatus.Rejected
    else -> KycStatus.None
}

/**
 * Both "confirmed" and "documents" map to Documents, and any unknown value falls back to
 * Requested.
 */
fun parseBookingStatus(raw: String): BookingStatus = when (raw.lowercase()) {
    "requested" -> BookingStatus.Requested
    "confirmed", "documents" -> BookingStatus.Documents
    "signed" -> BookingStatus.Signed
    "active" -> BookingStatus.Active
    "unreturned" -> BookingStatus.Unreturned
    "completed" -> BookingStatus.Completed
    "cancelled" -> BookingStatus.Cancelled
    "rejected" -> BookingStatus.Rejected
    "expired" -> BookingStatus.Expired
    "noshow" -> BookingStatus.Noshow
    else -> BookingStatus.Requested
}

/**
 * Gives back the lowercase strings that parseKyc accepts, so all four values survive a round trip.
 */
fun KycStatus.wire(): String = when (this) {
    KycStatus.None -> "none"
    KycStatus.Pending -> "pending"
    KycStatus.Verified -> "verified"
    KycStatus.Rejected -> "rejected"
}

/**
 * Documents is written as "confirmed", so a status read as "documents" goes back to the server as
 * "confirmed".
 */
fun BookingStatus.wire(): String = when (this) {
    BookingStatus.Requested -> "requested"
    BookingStatus.Documents -> "confirmed"
    BookingStatus.Signed -> "signed"
    BookingStatus.Active -> "active"
    BookingStatus.Unreturned -> "unreturned"
    BookingStatus.Completed -> "completed"
    BookingStatus.Cancelled -> "cancelled"
    BookingStatus.Rejected -> "rejected"
    BookingStatus.Expired -> "expired"
    BookingStatus.Noshow -> "noshow"
}

/**
 * A null array gives an empty list, and elements that are not objects are skipped silently;
 * exceptions thrown by parse propagate to the caller.
 */
private fun <T> JSONArray?.mapObjects(parse: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            add(parse(o))
        }
    }
}

/**
 * The isNull check matters because optString returns the text "null" for a JSON null; blank
 * strings also become null, so callers never see an empty id here.
 */
private fun JSONObject.nullableString(key: String): String? =
    when {
        !has(key) || isNull(key) -> null
        else -> optString(key).takeIf { it.isNotBlank() }
    }

/**
 * A null array gives an empty list; each element is converted with optString, so numbers become
 * text and empty entries are kept in place.
 */
private fun stringList(a: JSONArray?): List<String> = buildList {
    if (a == null) return@buildList
    for (i in 0 until a.length()) add(a.optString(i))
}
