/*
 * Reads money values from JSON, merges listing and template lists keyed by id, picks listings by
 * id, converts amounts to USD and formats them for display. The merge helpers build a map from the
 * lists, so a later entry with the same id replaces an earlier one.
 */
package com.fenvolia.app.data

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import org.json.JSONObject

fun jsonMoney(o: JSONObject, key: String): Double {
    // A missing or JSON-null key yields 0.0. Numeric strings are parsed, so "12.5" gives 12.5, and
    // text that does not parse gives 0.0.
    if (!o.has(key) || o.isNull(key)) return 0.0
    return when (val value = o.opt(key)) {
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull() ?: 0.0
        else -> o.optDouble(key, 0.0)
    }
}

internal fun absorbListings(current: List<Listing>, incoming: List<Listing>, userId: String?, cap: Int = 120): List<Listing> {
    if (incoming.isEmpty()) return current
    val merged = current.associateBy { it.id }.toMutableMap()
    // Above the cap, only rows for ids already held or rows owned by userId are taken. With 150
    // incoming rows and cap 120, other users' new rows are dropped.
    if (incoming.size > cap) {
        incoming.forEach { item ->
            if (item.id in merged || (userId != null && item.ownerId == userId)) merged[item.id] = item
        }
    } else {
        incoming.forEach { merged[it.id] = it }
    }
    return merged.values.toList()
}

internal fun absorbLandlordTemplates(current: List<LandlordDocTemplate>, incoming: List<LandlordDocTemplate>, userId: String?, hiddenIds: Set<String> = emptySet()): List<LandlordDocTemplate> {
    val merged = linkedMapOf<String, LandlordDocTemplate>()
    // Incoming entries come first and win. Blank and hidden ids are skipped.
    incoming.forEach { item -> if (item.id.isNotBlank() && item.id !in hiddenIds) merged[item.id] = item }
    // A current entry survives only if userId owns it and incoming lacks its id.
    current.forEach { item ->
        if (item.id.isNotBlank() && item.ownerId.isNotBlank() && item.id !in hiddenIds && item.id !in merged && userId != null && item.ownerId == userId) merged[item.id] = item
    }
    return merged.values.toList()
}

/**
 * Запоминаем строки страницы по id, не теряя прошлые.
 * Возвращаем current, если ничего не изменилось.
 */
internal fun rememberCatalogRows(current: List<Listing>, incoming: List<Listing>): List<Listing> {
    if (incoming.isEmpty()) return current
    val merged = current.associateBy { it.id }.toMutableMap()
    var changed = false
    incoming.forEach { item ->
        val old = merged[item.id]
        // Only these six fields count as a change, so edits to any other field are not stored.
        if (old == null || old.pricePerDay != item.pricePerDay || old.currency != item.currency ||
            old.city != item.city || old.title != item.title || old.status != item.status) {
            merged[item.id] = item
            changed = true
        }
    }
    // Returning current itself lets callers detect "no change" by identity.
    return if (changed) merged.values.toList() else current
}

/**
 * Помощник — собрать активные листинги по списку id в заданном порядке.
 */
internal fun listingsByIds(listings: List<Listing>, ids: List<String>): List<Listing> =
    listings.associateBy { it.id }.let { map ->
        ids.mapNotNull { id -> map[id]?.takeIf { it.status.isBlank() || it.status == "active" } }
    }

fun localToUsd(amount: Double, currency: String, table: FxTable?): Double? {
    if (amount.isInfinite() || amount.isNaN() || table == null) return null
    // A blank currency is treated as USD.
    val source = currency.trim().uppercase().ifBlank { "USD" }
    if (source == "USD") return amount
    val perUsd = table.rates[source] ?: return null
    if (perUsd.isInfinite() || perUsd.isNaN() || perUsd <= 0.0) return null
    // Rates are units per dollar, so 9000 RUB at 90 gives 100.0. A null table, a missing rate, a
    // non-positive rate or a non-finite value gives null.
    return amount / perUsd
}

fun money(amount: Int, currency: String = "RUB"): String = money(amount.toDouble(), currency)

fun money(amount: Double, currency: String = "RUB"): String {
    // Anything but three uppercase letters falls back to RUB, so "usd" formats as RUB.
    val cur = currency.takeIf { it.matches(Regex("^[A-Z]{3}$")) } ?: "RUB"
    return try {
        val f = NumberFormat.getCurrencyInstance(Locale("ru", "RU"))
        f.currency = Currency.getInstance(cur)
        // Amounts with magnitude 100 or more show no fraction; smaller ones show exactly two
        // digits.
        f.maximumFractionDigits = if (kotlin.math.abs(amount) >= 100) 0 else 2
        f.minimumFractionDigits = if (kotlin.math.abs(amount) >= 100) 0 else 2
        f.format(amount)
    } catch (e: Exception) {
        // toInt truncates toward zero, so 150.9 prints as 150.
        val a = if (kotlin.math.abs(amount) >= 100) amount.toInt().toString() else String.format(Locale.US, "%.2f", amount)
        "$a $cur"
    }
}
