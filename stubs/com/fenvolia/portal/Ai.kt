// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * /api/ai/…: no model runs here. Each answer is computed from the request and the stand-in's data
 * (word search over listings, prices of similar listings, a booking's status) and sent in the
 * fields AiClient and its callers read: {result: {...}}.
 */
fun Portal.ai(path: String, uid: String?, body: JSONObject): JSONObject = obj("result" to when (path) {
    "/api/ai/listing/analyze" -> analyze(body)
    "/api/ai/search" -> aiSearch(body)
    "/api/ai/assistant" -> assistant(body)
    "/api/ai/deal" -> dealBrief(uid ?: fail("unauth"), body.s("bookingId"))
    "/api/ai/smart-deal" -> recognise(uid ?: fail("unauth"), body.s("bookingId"))
    "/api/ai/moderation" -> moderation(body.s("listingId"))
    "/api/ai/price" -> price(body)
    else -> fail("not-found")
}, "source" to "stand-in")

private fun rub(v: Double) = "${v.roundToInt()} ₽"

/** Active listings of the same category (all when blank), same-city ones first. */
private fun Portal.similar(category: String, city: String, skip: String = ""): List<JSONObject> =
    listings.filter { it.s("status") == "active" && it.s("id") != skip && (category in setOf("", "all") || it.s("category") == category) }
        .sortedByDescending { it.s("city").equals(city, true) }

/** Listings ranked by how many of the words they contain. */
private fun Portal.ranked(text: String, city: String = ""): List<JSONObject> {
    val q = words(text).filter { it.length > 3 }
    return listings.filter { it.s("status") == "active" }
        .map { l -> l to q.count { haystack(l).contains(it.take(maxOf(4, it.length - 2))) } }
        .filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<JSONObject, Int>> { it.second }.thenByDescending { it.first.s("city").equals(city, true) })
        .map { it.first }
}

private fun Portal.analyze(b: JSONObject): JSONObject {
    val title = b.s("title").ifBlank { "${b.s("brand")} ${b.s("model")}".trim() }
    val category = b.s("category").takeIf { it !in setOf("", "all") }
        ?: ranked(title).firstOrNull()?.s("category") ?: "other"
    val near = similar(category, b.s("city"))
    val price = median(near.map { it.money("pricePerDay") })
    return obj("title" to title, "category" to category, "description" to "${title.ifBlank { "Вещь" }} в аренду. ${b.s("city")}".trim(),
        "pricePerDay" to price.roundToInt(), "currency" to "RUB", "basis" to near.size)
}

private fun Portal.aiSearch(b: JSONObject): JSONObject {
    val hits = ranked(b.s("query"), b.s("city").split(",").first().trim()).take(12)
    return obj(
        "listings" to hits.map { obj("id" to it.s("id"), "title" to it.s("title"), "pricePerDay" to it.money("pricePerDay"), "city" to it.s("city")) },
        "note" to if (hits.isEmpty()) "Ничего не нашлось по запросу «${b.s("query")}»." else "Найдено: ${hits.size}.",
    )
}

/** Answers about one listing by quoting it; without one, points at the best matching listings. */
private fun Portal.assistant(b: JSONObject): JSONObject {
    val q = b.s("question").lowercase()
    val l = listing(b.s("listingId"))
    if (l == null) {
        val hits = ranked(q).take(3)
        val answer = if (hits.isEmpty()) "В каталоге нет подходящих объявлений. Уточните запрос."
        else "Подходят: " + hits.joinToString("; ") { "«${it.s("title")}» — ${rub(it.money("pricePerDay"))}/день, ${it.s("city")}" }
        return obj("answer" to answer, "listings" to hits.map { obj("id" to it.s("id")) })
    }
    val parts = mutableListOf("«${l.s("title")}»: ${rub(l.money("pricePerDay"))} в день")
    if (Regex("залог|депозит").containsMatchIn(q)) parts += "залог ${rub(l.money("deposit"))}"
    if (Regex("где|адрес|район|город").containsMatchIn(q)) parts += "${l.s("city")}, ${l.s("district")}"
    if (Regex("услов|правил").containsMatchIn(q)) parts += "условия: " + l.strings("terms").joinToString(", ").ifBlank { "не указаны" }
    if (Regex("свобод|занят|дат|когда").containsMatchIn(q)) {
        val busy = (busyDates(l.s("id")) + l.strings("unavailableDates")).filter { it >= today() }.sorted()
        parts += if (busy.isEmpty()) "все даты свободны" else "заняты: " + busy.take(10).joinToString(", ")
    }
    if (parts.size == 1) parts += l.s("description")
    return obj("answer" to parts.joinToString("; "), "listingId" to l.s("id"))
}

private fun Portal.partyBooking(uid: String, bookingId: String): JSONObject {
    val b = booking(bookingId) ?: fail("not-found")
    ensure(b.s("ownerId") == uid || b.s("renterId") == uid || isAdmin(uid), "forbidden")
    return b
}

/** Summary, next action and blockers of a booking, from its status and deal. */
private fun Portal.dealBrief(uid: String, bookingId: String): JSONObject {
    val b = partyBooking(uid, bookingId)
    val owner = b.s("ownerId") == uid
    val st = b.s("status")
    val handover = deal(b.s("id"))?.optJSONObject("handover")
    fun side(k: String) = handover?.optJSONObject(k)
    fun readySide(k: String) = side(k)?.strings("photos")?.isNotEmpty() == true && side(k)!!.strings("checks").containsAll(HANDOVER_KEYS)
    val blockers = buildList {
        if (user(b.s("renterId"))?.s("kyc") != "verified") add("Арендатор не подтвердил личность")
        if (st in setOf("confirmed", "signed") && !b.optBoolean("signedByOwner")) add("Нет подписи арендодателя")
        if (st in setOf("confirmed", "signed") && !b.optBoolean("signedByRenter")) add("Нет подписи арендатора")
        if (st == "signed" && !readySide("pickup")) add("Нет фото выдачи или чек-листа")
        if (st == "active" && !readySide("return")) add("Нет фото возврата или чек-листа")
        if (st == "active" && b.s("endDate") <= today()) add("Срок аренды истёк")
    }
    val next = when (st) {
        "requested" -> if (owner) "Подтвердите или отклоните заявку" else "Дождитесь ответа владельца"
        "confirmed" -> if ((owner && !b.optBoolean("signedByOwner")) || (!owner && !b.optBoolean("signedByRenter"))) "Подпишите договор" else "Дождитесь подписи второй стороны"
        "signed" -> if (owner) "Снимите фото выдачи, отметьте чек-лист и начните аренду" else "Получите вещь у владельца"
        "active" -> if (owner) "Примите вещь: фото возврата, чек-лист, завершение" else "Верните вещь до ${b.s("endDate")}"
        "unreturned" -> if (owner) "Свяжитесь с арендатором и завершите аренду после возврата" else "Верните вещь владельцу"
        "completed" -> "Оставьте отзыв"
        else -> "Действий не требуется"
    }
    val summary = "Бронь ${b.s("id")}: «${listing(b.s("listingId"))?.s("title").orEmpty()}», ${b.s("startDate")} — ${b.s("endDate")}, " +
        "${b.optInt("total")} ₽. Статус: $st."
    return obj("summary" to summary, "next_action" to next, "blockers" to blockers)
}

/**
 * The document check of a smart deal. No OCR here (ocr.configured stays false): pages against a
 * verified renter profile give "match_ok"; otherwise "needs_clarification".
 */
private fun Portal.recognise(uid: String, bookingId: String): JSONObject {
    val b = partyBooking(uid, bookingId)
    val sd = smartDeal(b)
    ensure(sd.s("stage") !in setOf("idle", "complete"), "invalid")
    val verified = user(b.s("renterId"))?.s("kyc") == "verified"
    when {
        sd.strings("pages").isEmpty() -> sd.put("stage", "retake_required").put("match", "none").put("error", "no-pages")
        verified -> sd.put("stage", "match_ok").put("match", "ok").put("error", "")
        else -> sd.put("stage", "needs_clarification").put("match", "partial").put("error", "")
    }
    revision++
    return obj("stage" to sd.s("stage"), "match" to sd.s("match"), "ocrConfigured" to false)
}

private fun Portal.moderation(listingId: String): JSONObject {
    val l = listing(listingId) ?: fail("not-found")
    val issues = buildList {
        if (l.s("title").length < 5) add("Короткое название")
        if (l.s("description").length < 20) add("Описание короче 20 символов")
        if (l.strings("images").isEmpty() && l.s("image").isBlank()) add("Нет фото")
        if (l.money("pricePerDay") <= 0.0) add("Не указана цена")
    }
    return obj("listingId" to l.s("id"), "verdict" to if (issues.isEmpty()) "approve" else "review", "issues" to issues)
}

/** A day price from the median of similar listings (same category, same city first). */
private fun Portal.price(b: JSONObject): JSONObject {
    val days = b.optInt("durationDays", 3).coerceAtLeast(1)
    val near = similar(b.s("category"), b.s("city"), b.s("listingId"))
    val prices = near.map { it.money("pricePerDay") }
    val day = median(prices)
    return obj("recommended" to day.roundToInt(), "min" to (prices.minOrNull() ?: 0.0).roundToInt(),
        "max" to (prices.maxOrNull() ?: 0.0).roundToInt(), "durationDays" to days, "total" to (day * days).roundToInt(),
        "currency" to "RUB", "basis" to near.size, "summary" to if (near.isEmpty()) "Нет похожих объявлений" else "По ${near.size} похожим: ${rub(day)} в день")
}
