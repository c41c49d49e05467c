/*
 * Turns raw portal addresses and media paths into absolute URLs. normalizePortalUrl cleans a
 * configured portal address. mediaUrl, which listingCover and avatarUrl call, prefixes relative
 * paths with FenvoliaStore.portalUrl or substitutes the fallback cover when the path is blank.
 */
package com.fenvolia.app.data

/** Публичный прод — основной адрес. */
const val DEFAULT_PORTAL_URL = "https://www.rental-portal.example"

/** Запасная картинка, если у медиа нет пути. */
const val FALLBACK_COVER_PATH = "/brand/app-icon.png"

val PORTAL_CANDIDATES = listOf(
    "https://www.rental-portal.example",
    "https://rental-portal.example",
)

/** Отбрасывает временные dev-туннели и локальные адреса. */
fun normalizePortalUrl(raw: String?): String {
    val clean = raw?.trim()?.trimEnd(*charArrayOf()) ?: ""
    // Null or whitespace-only input falls back to the default portal instead of producing an empty
    // base.
    if (clean.isBlank()) return DEFAULT_PORTAL_URL
    val lower = clean.lowercase()
    val ephemeral = listOf("localhost", "0.0.0.0", "10.0.2.2", "trycloudflare", "ngrok", "localtunnel")
    // This is a case-insensitive substring test, so any URL that merely contains one of these
    // markers, even in its path, is also replaced by the default.
    if (ephemeral.any { lower.contains(it) }) return DEFAULT_PORTAL_URL
    return clean
}

fun portalHostLabel(url: String = FenvoliaStore.portalUrl): String =
    url.removePrefix("https://").removePrefix("http://").trimEnd(*charArrayOf())

fun mediaUrl(src: String): String {
    val base = FenvoliaStore.portalUrl.trimEnd(*charArrayOf())
    if (src.isBlank()) return base + FALLBACK_COVER_PATH
    // Absolute http(s) and data: URIs pass through untouched; only relative paths get the portal
    // base.
    if (src.startsWith("http://") || src.startsWith("https://") || src.startsWith("data:")) return src
    // A missing leading slash is added, so with base B the path img/a.png becomes B/img/a.png.
    return base + if (src.startsWith("/")) src else "/$src"
}

fun listingCover(listing: Listing): String {
    // Prefers the first entry of images; a missing or blank first entry falls back to the image
    // field, and a blank result becomes the fallback cover inside mediaUrl.
    val src = listing.images.firstOrNull().orEmpty().ifBlank { listing.image }
    return mediaUrl(src)
}

fun avatarUrl(user: User?): String = mediaUrl(user?.avatar.orEmpty())

/** Похоже ли на ссылку на картинку: по расширению или по шаблону пути. */
fun looksLikeImageUrl(url: String): Boolean {
    val path = url.substringBefore("?").lowercase()
    val ext = path.substringAfterLast('.', "")
    if (ext in setOf("jpg", "jpeg", "png", "", "gif")) return true
    return path.contains(Regex(""))
}
