/*
 * Holds static key/label tables for handover checks and categories, plus a city list. It also maps
 * free-form place lines, booking and KYC statuses, and listing and ticket status strings to
 * display values. cityPlace resolves a city from the text before the first comma.
 */
package com.fenvolia.app.data

/** Пункты проверки при передаче: ключ и подпись. */
val HANDOVER_CHECKS = listOf(
    "photo" to "Фото юнита",
    "accessories" to "Комплект на месте",
    "condition" to "",
    "lock" to "Замок / ключи",
)

/** Категории: ключ и подпись. */
val CATEGORIES = listOf(
    "all" to "",
    "transport" to "",
    "tools" to "",
    "tech" to "",
    "tourism" to "",
    "home" to "",
    "sport" to "Спорт и отдых",
    "music" to "",
    "events" to "",
    "garden" to "Дом и сад",
    "other" to "",
)

val CITIES = listOf("", "", "", "", "")

/**
 * Returns null for blank input; otherwise it always returns a place, with coordinates 0.0, 0.0
 * when the city is not recognised.
 */
fun cityPlace(line: String): CityPlace? {
    val raw = line.trim()
    if (raw.isBlank()) return null
    if (raw.equals("Москва, Арбат", ignoreCase = true)) return CityPlace("", "", 55.752, 37.591)
    // Matching is case-insensitive on the first comma-separated segment, so a line like "Kazan,
    // centre" resolves to the Kazan entry.
    return when (raw.split(",").first().trim().lowercase()) {
        "", "moscow" -> CityPlace("", "", 55.752, 37.591)
        "санкт-петербург", "saint petersburg" -> CityPlace("Санкт-Петербург", "Санкт-Петербург", 59.934, 30.335)
        "", "kazan" -> CityPlace("", "", 55.788, 49.122)
        "", "dubai" -> CityPlace("", "", 25.204, 55.270)
        "", "istanbul" -> CityPlace("", "", 41.008, 28.978)
        else -> CityPlace(
            raw.split(",").first().trim(),
            raw.split(",").getOrNull(1)?.trim().orEmpty().ifBlank { raw.split(",").first().trim() },
            0.0,
            0.0,
        )
    }
}

/**
 * This when is exhaustive over BookingStatus, so adding an enum constant will not compile until a
 * label is added here.
 */
fun BookingStatus.label(): String = when (this) {
    BookingStatus.Requested -> ""
    BookingStatus.Documents -> ""
    BookingStatus.Signed -> ""
    BookingStatus.Active -> ""
    BookingStatus.Unreturned -> "Не вернули"
    BookingStatus.Completed -> ""
    BookingStatus.Cancelled -> ""
    BookingStatus.Rejected -> ""
    BookingStatus.Expired -> ""
    BookingStatus.Noshow -> "Не вышли"
}

fun KycStatus.label(): String = when (this) {
    KycStatus.None -> ""
    KycStatus.Pending -> ""
    KycStatus.Verified -> ""
    KycStatus.Rejected -> ""
}

/**
 * Any status string not listed is returned unchanged as its own label.
 */
fun listingStatusLabel(status: String): String = when (status) {
    "active" -> ""
    "moderation" -> ""
    "paused" -> ""
    "rejected" -> ""
    else -> status
}

/**
 * Matching is exact and case-sensitive, so any other value, including a differently cased one, is
 * shown raw.
 */
fun ticketStatusLabel(status: String): String = when (status) {
    "open" -> ""
    "in_progress" -> "В работе"
    "waiting" -> ""
    "resolved" -> ""
    else -> status
}
