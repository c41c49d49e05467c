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
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private val probeHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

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
        val versionReq = Request.Builder()
            .url("$base/api/version")
            .get()
            .header("Accept", "application/json")
            .build()
        probeHttp.newCall(versionReq).execute().use { res ->
            if (!res.isSuccessful) return false
            val version = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull() ?: return false
            return version.optString("app") == "fenvolia" || version.optBoolean("")
        }
    }

    /** Первый отвечающий адрес из предпочтительного и известных кандидатов (без повторов). */
    fun discoverPortal(preferred: String): String {
        val ordered = (listOf(preferred) + PORTAL_CANDIDATES).map { normalizePortalUrl(it) }.distinct()
        for (base in ordered) {
            if (runCatching { probe(base) }.getOrDefault(false)) return base
        }
        return normalizePortalUrl(preferred)
    }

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
            val root = JSONObject(res.body?.string() ?: throw IllegalStateException("empty"))
            if (root.optBoolean("unchanged")) return null
            return parseSnapshot(root)
        }
    }

    /** POST /api/contour с действием; возвращает актуальный snapshot контура. */
    fun post(baseUrl: String, token: String?, action: JSONObject): ContourSnapshot {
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
                val msg = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
                throw IllegalStateException(msg.ifBlank { "HTTP ${res.code}" })
            }
            return parseSnapshot(JSONObject(text))
        }
    }

    /** Вход: ({ error, token, user }); возвращает пару token+user. */
    fun login(baseUrl: String, login: String, password: String): Pair<String, User> {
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
            val json = JSONObject(text)
            if (!res.isSuccessful) {
                throw IllegalStateException(json.optString("error").ifBlank { "HTTP ${res.code}" })
            }
            val token = json.optString("token")
            val user = json.optJSONObject("user") ?: throw IllegalStateException("user")
            if (token.isBlank()) throw IllegalStateException("token")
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
            val obj = json?.optJSONObject("template") ?: throw IllegalStateException(json?.optString("error").orEmpty().ifBlank { "upload" })
            return parseLandlordTemplate(obj)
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
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val endpoints = listOf("/api/photo", "/api/uploads")

        for (path in endpoints) {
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
                if (!res.isSuccessful) return@use null
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return@use null
                val photo = json.optJSONObject("photo") ?: json.optJSONArray("photos")?.optJSONObject(0)
                val url = photo?.optString("url").orEmpty()
                if (url.isNotBlank()) return storedMediaUrl(base, url)
            }
        }

        if (!mime.startsWith("image/")) throw IllegalStateException("upload")

        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val jsonPayload = JSONObject()
            .put("jpegBase64", b64)
            .put("file", b64)
            .put("action", JSONObject().put("type", "uploadPhoto").put("jpegBase64", b64))
            .toString()
        for (path in listOf("/api/photo", "/api/uploads", "/api/public-url", "/api/contour")) {
            val body = jsonPayload.toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("$base$path")
                .post(body)
                .withAuth(token)
                .build()
            uploadHttp.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return@use null
                val j = runCatching { JSONObject(res.body?.string().orEmpty()) }.getOrNull() ?: return@use null
                val url = (j.optJSONObject("photo") ?: j.optJSONArray("photos")?.optJSONObject(0))
                    ?.optString("url").orEmpty()
                if (url.isNotBlank()) return storedMediaUrl(base, url)
            }
        }
        throw IllegalStateException("upload")
    }

    private fun storedMediaUrl(_root: String, url: String): String {
        val clean = url.trim()
        // Предпочитаем относительный путь /api/media/<id>, если он есть в адресе
        val mediaPattern = Regex("""/api/media/[A-Za-z0-9._-]+""", RegexOption.IGNORE_CASE)
        val stored = mediaPattern.find(clean)?.value
        if (!stored.isNullOrBlank()) return stored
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
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            val root = JSONObject(text)
            val arr = root.optJSONArray("listings")
            val list = if (arr == null) emptyList() else buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { add(parseListing(it)) }
                }
            }
            return CatalogPage(
                listings = list,
                total = root.optInt("total"),
                source = root.optString("source").ifBlank { "client" },
            )
        }
    }

    /** Объявления по списку id (GET /api/catalog?ids=...). */
    fun listingsByIds(baseUrl: String, token: String?, ids: List<String>): List<Listing> {
        if (ids.isEmpty()) return emptyList()
        val base = baseUrl.trim().trimEnd(*charArrayOf())
        val q = URLEncoder.encode(ids.joinToString(","), Charsets.UTF_8.name())
        val req = Request.Builder()
            .url("$base/api/catalog?ids=$q")
            .get()
            .withAuth(token)
            .build()
        http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code}")
            val root = JSONObject(res.body?.string() ?: throw IllegalStateException("empty"))
            val arr = root.optJSONArray("listings") ?: return emptyList()
            return buildList {
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { add(parseListing(it)) }
                }
            }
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
            val it = ratesObj.keys()
            while (it.hasNext()) {
                val rawKey = it.next()
                val key = rawKey.uppercase()
                val per = ratesObj.optDouble(rawKey, 0.0)
                if (per > 0.0) rates[key] = per
            }
            return FxTable(
                rates,
                root.optString(""),
                root.optString("source").ifBlank { "live" },
                root.optBoolean("stale"),
            )
        }
    }

    private fun contourUrl(baseUrl: String): String = baseUrl.trim().trimEnd(*charArrayOf()) + "/api/contour"
}
