// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Actions a guest (no bearer token) may send; FenvoliaStore keeps guest favorites under "guest". */
private val GUEST_ACTIONS = setOf("toggleFavorite", "recordListingView")
private val SIGNABLE = setOf("confirmed", "signed")

/**
 * Applies one action of POST /api/contour {action} (every `put("type", …)` FenvoliaStore sends) with
 * the checks the store makes, and bumps the revision. Returns extra fields for the answer, or null.
 */
fun Portal.act(uid: String?, a: JSONObject): JSONObject? {
    val type = a.s("type")
    if (uid == null && type !in GUEST_ACTIONS) fail("unauth")
    val me = uid.orEmpty()
    var extra: JSONObject? = null
    when (type) {
        "createBooking" -> createBooking(me, a)
        "setBookingStatus" -> setBookingStatus(me, bookingOf(a), a.s("status"))
        "proposeBookingDates" -> {
            val b = bookingOf(a)
            owner(b, me)
            ensure(b.s("status") == "requested", "invalid")
            val (start, end) = a.s("startDate") to a.s("endDate")
            ensure(date(start) != null && date(end) != null && end > start, "invalid")
            b.put("proposedStartDate", start).put("proposedEndDate", end)
            notify(b.s("renterId"), "Предложены другие даты", "$start — $end · ${title(b)}", "booking")
        }
        "resolveProposedDates" -> {
            val b = bookingOf(a)
            val accept = a.optBoolean("accept")
            ensure(b.s("proposedStartDate").isNotBlank(), "invalid")
            ensure(if (accept) b.s("renterId") == me else b.s("renterId") == me || b.s("ownerId") == me, "forbidden")
            if (accept) {
                val (start, end) = b.s("proposedStartDate") to b.s("proposedEndDate")
                ensure(!overlaps(b.s("listingId"), start, end, b), "overlap")
                b.put("startDate", start).put("endDate", end).put("total", total(listing(b.s("listingId")), start, end))
            }
            b.put("proposedStartDate", "").put("proposedEndDate", "")
            val other = if (b.s("ownerId") == me) b.s("renterId") else b.s("ownerId")
            notify(other, if (accept) "Новые даты приняты" else "Предложение дат снято", title(b), "booking")
        }
        "signBooking" -> {
            val b = partyOf(a, me)
            ensure(b.s("status") in SIGNABLE, "invalid")
            signAs(b, me)
        }
        "issueSignCode" -> {
            val b = partyOf(a, me)
            ensure(b.s("status") in SIGNABLE, "invalid")
            val code = (100000..999999).random().toString()
            signCodes[b.s("id")] = "$me:$code"
            ensureDeal(b).put("signChallenge", obj("issuedTo" to me, "channel" to a.s("channel").ifBlank { "push" }))
            notify(me, "Код подписи", "Код для подписи договора ${b.s("id")}: $code", "deal")
        }
        "confirmSignCode" -> {
            val b = partyOf(a, me)
            ensure(signCodes[b.s("id")] == "$me:${a.s("code")}", "mismatch")
            ensure(b.s("status") in SIGNABLE, "invalid")
            signCodes.remove(b.s("id"))
            deal(b.s("id"))?.remove("signChallenge")
            signAs(b, me)
        }
        "patchHandover" -> {
            val b = partyOf(a, me)
            val side = a.s("side")
            val allowed = when (side) {
                "pickup" -> setOf("signed", "active")
                "return" -> setOf("active", "unreturned")
                else -> fail("invalid")
            }
            ensure(b.s("status") in allowed, "invalid")
            val photos = a.strings("photos").filter { it.isNotBlank() }.distinct().take(8)
            val checks = a.strings("checks").filter { it.isNotBlank() }.distinct()
            ensureDeal(b).getJSONObject("handover").put(side, obj("photos" to photos, "checks" to checks))
        }
        "startSmartDeal" -> {
            val b = ownedBooking(a, me)
            ensure(b.s("status") in setOf("confirmed", "signed", "active"), "invalid")
            val sd = smartDeal(b)
            if (sd.s("stage") in setOf("idle", "complete")) {
                ensureDeal(b).put("smartDeal", idleSmartDeal().put("stage", "awaiting_document"))
            }
        }
        "patchSmartDealPages" -> {
            val sd = smartDeal(ownedBooking(a, me))
            ensure(sd.s("stage") !in setOf("idle", "complete"), "invalid")
            val pages = a.strings("pages").filter { it.isNotBlank() }.distinct().take(2)
            sd.put("pages", JSONArray(pages)).put("match", "none").put("error", "")
                .put("stage", if (pages.isEmpty()) "awaiting_document" else "document_uploaded")
        }
        "generateSmartDealPack" -> {
            val b = ownedBooking(a, me)
            val sd = smartDeal(b)
            val fromProfile = a.optBoolean("fromProfile")
            ensure(sd.s("stage") == "match_ok" || (fromProfile && sd.s("stage") == "needs_clarification"), "invalid")
            sd.put("packWithoutMatch", sd.s("stage") != "match_ok").put("stage", "documents_ready")
            writeDealDocs(b)
        }
        "chooseSmartDealSigning" -> {
            val sd = smartDeal(ownedBooking(a, me))
            val method = a.s("method")
            ensure(method in setOf("paper", "in_app"), "invalid")
            ensure(sd.s("stage") in setOf("documents_ready", "paper_signing", "awaiting_tenant_signature",
                "awaiting_landlord_signature"), "invalid")
            val sg = sd.getJSONObject("signing").put("method", method)
            sd.put("stage", signingStage(sg))
        }
        "confirmSmartDealPaper" -> {
            val b = partyOf(a, me)
            val sd = smartDeal(b)
            val sg = sd.getJSONObject("signing")
            ensure(sg.s("method") == "paper", "invalid")
            sg.put(if (b.s("ownerId") == me) "landlordSigned" else "tenantSigned", true)
            sd.put("stage", signingStage(sg))
            if (b.s("status") in SIGNABLE) signAs(b, me)
        }
        "attachSmartDealPaperScans" -> {
            val b = partyOf(a, me)
            val sg = smartDeal(b).getJSONObject("signing")
            ensure(sg.s("method") == "paper", "invalid")
            sg.put("paperScans", JSONArray(a.strings("scans").filter { it.isNotBlank() }.distinct().take(8)))
        }
        "markSmartDealComplete" -> {
            val sd = smartDeal(ownedBooking(a, me))
            val sg = sd.getJSONObject("signing")
            ensure(sg.optBoolean("tenantSigned") && sg.optBoolean("landlordSigned"), "invalid")
            sd.put("stage", "complete")
        }
        "cancelSmartDeal" -> {
            val b = ownedBooking(a, me)
            ensure(smartDeal(b).s("stage") != "complete", "invalid")
            ensureDeal(b).put("smartDeal", idleSmartDeal())
        }
        "sendMessage" -> {
            val c = conversation(a.s("conversationId")) ?: fail("invalid")
            val people = c.strings("participantIds")
            ensure(me in people, "forbidden")
            ensure(people.none { it != me && blocked(it, me) }, "forbidden")
            val text = a.s("text").take(4000)
            val photo = a.s("photoUrl")
            ensure(text.isNotBlank() || photo.isNotBlank(), "invalid")
            val id = a.s("id").takeIf { it.isNotBlank() && messages.none { m -> m.s("id") == it } }.orEmpty()
            post(c, me, text, photo, id)
            val preview = text.ifBlank { "Фото" }
            people.filter { it != me }.forEach { notify(it, "Новое сообщение", "${name(me)}: $preview", "message") }
        }
        "markConversationRead" -> {
            val c = conversation(a.s("conversationId")) ?: fail("invalid")
            ensure(me in c.strings("participantIds"), "forbidden")
            (c.optJSONObject("unreadByUser") ?: JSONObject().also { c.put("unreadByUser", it) }).put(me, 0)
        }
        "openConversation" -> {
            val other = a.s("participantId")
            ensure(user(other) != null && other != me, "invalid")
            val listingId = a.s("listingId").ifBlank { null }
            ensure(listingId == null || listing(listingId) != null, "invalid")
            openChat(me, other, listingId, null, a.s("id"))
        }
        "toggleFavorite" -> {
            val id = a.s("listingId")
            ensure(listing(id) != null, "invalid")
            val list = favorites.getOrPut(uid ?: "guest") { mutableListOf() }
            if (!list.remove(id)) list.add(id)
        }
        "claimGuestFavorites" -> {
            val ids = a.strings("listingIds").filter { listing(it) != null }
            val mine = favorites.getOrPut(me) { mutableListOf() }
            ids.filter { it !in mine }.forEach { mine.add(it) }
            favorites["guest"]?.removeAll(ids.toSet())
        }
        "markNotificationsRead" -> notifications.filter { it.s("userId") == me }.forEach { it.put("read", true) }
        "addReview" -> addReview(me, a)
        "replyReview" -> {
            val r = reviews.firstOrNull { it.s("id") == a.s("reviewId") } ?: fail("invalid")
            val text = a.s("text").trim()
            ensure(text.isNotBlank(), "missing")
            ensure(listing(r.s("listingId"))?.s("ownerId") == me, "forbidden")
            ensure(r.s("kind") != "renter", "invalid")
            ensure(!r.has("reply"), "exists")
            r.put("reply", obj("authorId" to me, "text" to text.take(2000), "date" to today()))
            notify(r.s("authorId"), "Ответ на ваш отзыв", text.take(120), "review")
        }
        "createTicket" -> {
            ensure(a.s("topic").isNotBlank() && a.s("text").isNotBlank(), "missing")
            val t = obj("id" to freshId(a.s("id"), "T", tickets), "userId" to me, "topic" to a.s("topic").take(200),
                "category" to a.s("category"), "text" to a.s("text").take(4000), "status" to "open",
                "priority" to "medium", "createdAt" to now(), "replies" to JSONArray())
            tickets.add(0, t)
            admins().forEach { notify(it, "Новое обращение", t.s("topic"), "support") }
        }
        "replyTicket" -> {
            val t = tickets.firstOrNull { it.s("id") == a.s("ticketId") } ?: fail("invalid")
            val text = a.s("text").trim()
            ensure(text.isNotBlank(), "missing")
            val author = t.s("userId") == me
            ensure(author || isAdmin(me), "forbidden")
            t.getJSONArray("replies").put(obj("id" to newId("tr"), "authorId" to me, "text" to text.take(4000), "createdAt" to now()))
            if (author || t.s("status") != "resolved") t.put("status", "waiting")
            if (!author) notify(t.s("userId"), "Ответ поддержки", t.s("topic"), "support")
        }
        "setTicketStatus" -> {
            val t = tickets.firstOrNull { it.s("id") == a.s("ticketId") } ?: fail("invalid")
            ensure(t.s("userId") == me || isAdmin(me), "forbidden")
            ensure(a.s("status") in setOf("open", "in_progress", "waiting", "resolved"), "invalid")
            t.put("status", a.s("status"))
        }
        "setListingStatus" -> setListingStatus(me, a)
        "recordListingView" -> {
            val l = listing(a.s("listingId")) ?: fail("invalid")
            if (l.s("ownerId") != uid) l.put("views", l.optInt("views") + 1)
        }
        "publishListing" -> publishListing(me, a.optJSONObject("listing") ?: fail("missing"))
        "updateListing" -> {
            val l = editable(a, me)
            val p = a.optJSONObject("patch") ?: fail("missing")
            p.s("title").trim().takeIf { it.isNotBlank() }?.let { l.put("title", it.take(140)) }
            listOf("description", "pickupNote", "district").filter { p.has(it) }.forEach { l.put(it, p.s(it)) }
            listOf("pricePerDay", "deposit").filter { p.has(it) }.forEach { l.put(it, p.money(it).coerceAtLeast(0.0)) }
            listOf("deliveryMethod", "city").forEach { k -> p.s(k).takeIf { it.isNotBlank() }?.let { l.put(k, it) } }
            if (p.has("instantBook")) l.put("instantBook", p.optBoolean("instantBook"))
            listOf("lat", "lng").filter { p.has(it) }.forEach { l.put(it, p.optDouble(it, 0.0)) }
        }
        "toggleListingDate" -> {
            val l = editable(a, me)
            val d = a.s("date")
            ensure(date(d) != null, "invalid")
            ensure(d !in busyDates(l.s("id")), "overlap")
            val days = l.strings("unavailableDates").toMutableSet()
            if (!days.remove(d)) days.add(d)
            l.put("unavailableDates", JSONArray(days.sorted()))
        }
        "updateProfile" -> {
            val u = user(me) ?: fail("unauth")
            val name = a.s("name").trim()
            val city = a.s("city").trim()
            if (a.has("name")) ensure(name.length in 2..80, "invalid")
            if (a.has("city")) ensure(city.length in 2..80, "invalid")
            if (a.has("name")) u.put("name", name).put("firstName", name.split(Regex("\\s+")).first())
            if (a.has("city")) u.put("city", city)
            if (a.has("bio")) u.put("bio", a.s("bio").trim().take(500))
        }
        "submitKyc" -> {
            val u = user(me) ?: fail("unauth")
            val note = a.s("note").trim()
            ensure(note.length >= 20, "invalid")
            ensure(u.s("kyc") != "verified", "invalid")
            u.put("kyc", "pending")
            kycNotes[me] = note.take(2000)
            admins().forEach { notify(it, "Заявка KYC", "${u.s("name")}: ${note.take(120)}", "kyc") }
        }
        "setKyc" -> {
            ensure(isAdmin(me), "forbidden")
            val u = user(a.s("userId")) ?: fail("invalid")
            val kyc = a.s("kyc")
            ensure(kyc in setOf("none", "pending", "verified", "rejected"), "invalid")
            u.put("kyc", kyc)
            val title = if (kyc == "verified") "Верификация пройдена" else "Статус KYC обновлён"
            notify(u.s("id"), title, a.s("note").ifBlank { kyc }, "kyc")
        }
        "updateNotificationPrefs" -> {
            val p = a.optJSONObject("prefs") ?: fail("missing")
            val keys = listOf("message", "booking", "deal")
            val prefs = listOf("email", "push").associateWith { ch -> keys.associateWith { p.optJSONObject(ch)?.optBoolean(it) == true } }
            (user(me) ?: fail("unauth")).put("notificationPrefs", wrap(prefs))
        }
        "watchCity" -> watchCity(me, a)
        "unwatchCity" -> {
            val key = a.s("city").split(",").first().trim().lowercase()
            cityWatches.removeAll {
                it.s("userId") == me && it.s("city").lowercase() == key && it.s("query").isBlank() && it.s("category") in setOf("", "all")
            }
        }
        "unwatchSearch" -> cityWatches.removeAll { it.s("id") == a.s("id") && it.s("userId") == me }
        "blockUser" -> {
            val other = a.s("userId")
            ensure(user(other) != null && other != me, "invalid")
            if (!blocked(me, other)) userBlocks.add(obj("blockerId" to me, "blockedId" to other))
        }
        "buyPromotion" -> {
            val amount = a.optInt("amount", -1)
            ensure(a.s("title").isNotBlank(), "missing")
            ensure(amount >= 0, "invalid")
            val listingId = a.s("listingId")
            if (listingId.isNotBlank()) {
                val l = listing(listingId) ?: fail("invalid")
                ensure(l.s("ownerId") == me || isAdmin(me), "forbidden")
                l.put("boosted", true)
            }
            purchases.add(0, obj("id" to freshId(a.s("id"), "p", purchases), "userId" to me, "title" to a.s("title"),
                "amount" to amount, "date" to today(), "type" to if (listingId.isNotBlank()) "boost" else "feed"))
        }
        "deleteLandlordTemplate" -> {
            val t = templates.firstOrNull { it.s("id") == a.s("id") }
            if (t != null) {
                ensure(t.s("ownerId") == me || isAdmin(me), "forbidden")
                templates.remove(t)
            }
        }
        "patchDealFields" -> {
            val b = ownedBooking(a, me)
            ensure(b.s("status") == "confirmed", "invalid")
            val f = dealFields.getOrPut(b.s("id")) { JSONObject() }
            listOf("pickupNote", "extraTerms", "deliveryMethod").forEach { k -> a.s(k).takeIf { it.isNotBlank() }?.let { f.put(k, it.take(2000)) } }
            if (a.has("deposit")) f.put("deposit", a.optInt("deposit").coerceAtLeast(0))
            // The contract text changes, so earlier signatures no longer cover it.
            b.put("signedByOwner", false).put("signedByRenter", false)
            writeDealDocs(b)
        }
        "viewDealDocument" -> {
            val doc = dealDocuments.firstOrNull { it.s("document_id") == a.s("documentId") } ?: fail("invalid")
            val b = booking(deals.firstOrNull { it.s("id") == doc.s("deal_id") }?.s("bookingId")) ?: fail("invalid")
            party(b, me)
            if (doc.s("status") == "sent" && b.s("renterId") == me) doc.put("status", "viewed")
        }
        "sendDealForSignature" -> {
            val b = ownedBooking(a, me)
            ensure(b.s("status") == "confirmed", "invalid")
            val docs = liveDocs(b)
            ensure(docs.isNotEmpty(), "invalid")
            docs.filter { it.s("status") in setOf("draft", "viewed") }.forEach { it.put("status", "sent") }
            notify(b.s("renterId"), "Договор на подпись", title(b), "deal")
        }
        "sendDealPackToChat" -> {
            val b = partyOf(a, me)
            val docs = liveDocs(b)
            ensure(docs.isNotEmpty(), "invalid")
            val c = conversations.firstOrNull { it.s("bookingId") == b.s("id") }
                ?: openChat(b.s("renterId"), b.s("ownerId"), b.s("listingId"), b.s("id"))
            post(c, "system", "Комплект документов по брони ${b.s("id")}: " + docs.joinToString(", ") { it.s("title") })
        }
        "uploadPhoto" -> {
            val b64 = a.s("jpegBase64").ifBlank { a.s("file") }
            val bytes = runCatching { Base64.getMimeDecoder().decode(b64) }.getOrNull() ?: fail("invalid")
            extra = obj("photo" to obj("url" to keepMedia(me, bytes, "image/jpeg", "photo.jpg")))
        }
        else -> fail("invalid")
    }
    revision++
    return extra
}

// ─── Bookings

private fun Portal.bookingOf(a: JSONObject) = booking(a.s("bookingId")) ?: fail("invalid")

private fun party(b: JSONObject, me: String) = ensure(b.s("ownerId") == me || b.s("renterId") == me, "forbidden")

private fun owner(b: JSONObject, me: String) = ensure(b.s("ownerId") == me, "forbidden")

private fun Portal.ownedBooking(a: JSONObject, me: String) = bookingOf(a).also { owner(it, me) }

private fun Portal.partyOf(a: JSONObject, me: String) = bookingOf(a).also { party(it, me) }

private fun Portal.title(b: JSONObject) = listing(b.s("listingId"))?.s("title") ?: b.s("id")

private fun total(l: JSONObject?, start: String, end: String): Int {
    val nights = ChronoUnit.DAYS.between(date(start)!!, date(end)!!).coerceAtLeast(1)
    return (nights * (l?.money("pricePerDay") ?: 0.0)).roundToInt()
}

private fun Portal.overlaps(listingId: String, start: String, end: String, skip: JSONObject?) = bookings.any {
    it !== skip && it.s("listingId") == listingId && it.s("status") in HOLDING && start < holdEnd(it) && it.s("startDate") < end
}

/** The same refusals as FenvoliaStore.canBook, as PushAction's error codes. */
private fun Portal.checkBook(me: String, l: JSONObject, start: String, end: String) {
    ensure(user(me)?.s("kyc") == "verified", "kyc")
    ensure(l.s("ownerId") != me, "forbidden")
    ensure(l.s("status") == "active" && l.optBoolean("available", true), "inactive")
    ensure(date(start) != null && date(end) != null && end > start, "invalid")
    ensure(start >= today() && end > today(), "dates")
    ensure(!overlaps(l.s("id"), start, end, null), "overlap")
    ensure(l.strings("unavailableDates").none { it >= start && it < end }, "unavailable")
}

private fun Portal.createBooking(me: String, a: JSONObject) {
    val l = listing(a.s("listingId")) ?: fail("invalid")
    val (start, end) = a.s("startDate") to a.s("endDate")
    checkBook(me, l, start, end)
    val instant = l.optBoolean("instantBook")
    val b = obj(
        "id" to freshId(a.s("id"), "BA", bookings), "listingId" to l.s("id"), "renterId" to me, "ownerId" to l.s("ownerId"),
        "startDate" to start, "endDate" to end, "startTime" to a.s("startTime").ifBlank { "10:00" },
        "endTime" to a.s("endTime").ifBlank { "18:00" }, "total" to total(l, start, end),
        "status" to if (instant) "confirmed" else "requested", "message" to a.s("message").take(2000),
        "signedByOwner" to false, "signedByRenter" to false, "proposedStartDate" to "", "proposedEndDate" to "",
    )
    bookings.add(0, b)
    val c = openChat(me, l.s("ownerId"), l.s("id"), b.s("id"))
    post(c, "system", "Заявка ${b.s("id")}: ${l.s("title")}, $start — $end")
    if (b.s("message").isNotBlank()) post(c, me, b.s("message"))
    notify(l.s("ownerId"), if (instant) "Документы готовы" else "Новая заявка", "${name(me)} · ${l.s("title")}", "booking")
    notify(me, if (instant) "Подтверждено сразу — подпишите документы" else "Заявка отправлена", l.s("title"), "booking")
    if (instant) writeDealDocs(b)
}

/** Status moves of FenvoliaStore.confirm/reject/startRental/complete/markUnreturned/cancel. */
private fun Portal.setBookingStatus(me: String, b: JSONObject, to: String) {
    val st = b.s("status")
    val renter = b.s("renterId")
    when (to) {
        "confirmed", "rejected" -> { owner(b, me); ensure(st == "requested", "invalid") }
        "active" -> {
            owner(b, me)
            ensure(st == "signed", "invalid")
            ensure(ready(deal(b.s("id")), "pickup"), "handover")
        }
        "completed" -> {
            owner(b, me)
            ensure(st == "active" || st == "unreturned", "invalid")
            if (st == "active") ensure(ready(deal(b.s("id")), "return"), "return")
        }
        "unreturned" -> { owner(b, me); ensure(st == "active" && b.s("endDate") <= today(), "invalid") }
        "cancelled" -> { ensure(renter == me, "forbidden"); ensure(st == "requested" || st == "confirmed", "invalid") }
        else -> fail("invalid")
    }
    b.put("status", to)
    val t = title(b)
    when (to) {
        "confirmed" -> { writeDealDocs(b); notify(renter, "Бронирование подтверждено", t, "booking") }
        "rejected" -> notify(renter, "Заявка отклонена", t, "booking")
        "active" -> notify(renter, "Аренда началась", t, "booking")
        "completed" -> notify(renter, "Аренда завершена", "$t — оставьте отзыв", "booking")
        "unreturned" -> notify(renter, "Отмечено: не вернули", t, "booking")
        "cancelled" -> notify(b.s("ownerId"), "Бронирование отменено", t, "booking")
    }
}

private fun ready(deal: JSONObject?, side: String): Boolean {
    val s = deal?.optJSONObject("handover")?.optJSONObject(side) ?: return false
    return s.strings("photos").isNotEmpty() && s.strings("checks").containsAll(HANDOVER_KEYS)
}

/** A party's signature on the contract; both signatures move the booking to "signed". */
private fun Portal.signAs(b: JSONObject, me: String) {
    val isOwner = b.s("ownerId") == me
    b.put(if (isOwner) "signedByOwner" else "signedByRenter", true)
    val both = b.optBoolean("signedByOwner") && b.optBoolean("signedByRenter")
    if (both && b.s("status") == "confirmed") b.put("status", "signed")
    deal(b.s("id"))?.optJSONObject("smartDeal")?.let { sd ->
        val sg = sd.getJSONObject("signing")
        if (sg.s("method") == "in_app") {
            sg.put(if (isOwner) "landlordSigned" else "tenantSigned", true)
            sd.put("stage", signingStage(sg))
        }
    }
    if (both) {
        liveDocs(b).forEach { it.put("status", "signed") }
        documents.filter { it.s("bookingId") == b.s("id") }.forEach { it.put("status", "signed") }
    }
    notify(if (isOwner) b.s("renterId") else b.s("ownerId"),
        if (both) "Договор подписан обеими сторонами" else "Подпись второй стороны", title(b), "deal")
}

// ─── Deals

fun idleSmartDeal(): JSONObject = obj(
    "stage" to "idle", "documentType" to "passport", "pages" to JSONArray(), "match" to "none",
    "packWithoutMatch" to false, "ocr" to obj("configured" to false), "error" to "",
    "signing" to obj("method" to "none", "tenantSigned" to false, "landlordSigned" to false, "paperScans" to JSONArray()),
)

fun Portal.ensureDeal(b: JSONObject): JSONObject = deal(b.s("id")) ?: obj(
    "id" to "deal-${b.s("id")}", "bookingId" to b.s("id"),
    "handover" to obj("pickup" to obj("photos" to JSONArray(), "checks" to JSONArray()),
        "return" to obj("photos" to JSONArray(), "checks" to JSONArray())),
    "smartDeal" to idleSmartDeal(),
).also { deals.add(0, it) }

fun Portal.smartDeal(b: JSONObject): JSONObject = ensureDeal(b).getJSONObject("smartDeal")

private fun signingStage(sg: JSONObject): String {
    val tenant = sg.optBoolean("tenantSigned")
    val landlord = sg.optBoolean("landlordSigned")
    return when {
        tenant && landlord -> "signed_both"
        sg.s("method") == "paper" -> "paper_signing"
        !tenant -> "awaiting_tenant_signature"
        else -> "awaiting_landlord_signature"
    }
}

private fun Portal.liveDocs(b: JSONObject): List<JSONObject> {
    val dealId = deal(b.s("id"))?.s("id") ?: return emptyList()
    return dealDocuments.filter { it.s("deal_id") == dealId && it.s("status") != "superseded" }
}

/** Writes the contract and handover act of a booking; earlier versions become "superseded". */
private fun Portal.writeDealDocs(b: JSONObject) {
    val d = ensureDeal(b)
    liveDocs(b).forEach { it.put("status", "superseded") }
    val l = listing(b.s("listingId"))
    val f = dealFields[b.s("id")] ?: JSONObject()
    val cur = l?.s("currency")?.ifBlank { null } ?: "RUB"
    val deposit = if (f.has("deposit")) f.optInt("deposit") else (l?.money("deposit") ?: 0.0).roundToInt()
    val handover = f.s("deliveryMethod").ifBlank { l?.s("deliveryMethod").orEmpty().ifBlank { "meetup" } } +
        f.s("pickupNote").ifBlank { l?.s("pickupNote").orEmpty() }.let { if (it.isBlank()) "" else "; $it" }
    val head = "№ ${b.s("id")}\nАрендодатель: ${name(b.s("ownerId"))}\nАрендатор: ${name(b.s("renterId"))}\n" +
        "Имущество: ${l?.s("title").orEmpty()}\nСрок: ${b.s("startDate")} ${b.s("startTime")} — ${b.s("endDate")} ${b.s("endTime")}"
    val contract = "Договор аренды $head\nСтоимость: ${b.optInt("total")} $cur, залог: $deposit $cur\nПередача: $handover" +
        (l?.strings("terms").orEmpty() + f.s("extraTerms")).filter { it.isNotBlank() }.joinToString("") { "\nУсловие: $it" }
    val act = "Акт приёма-передачи к договору $head\nСостояние фиксируется фото и чек-листом при выдаче и возврате."
    listOf("Договор аренды" to contract, "Акт приёма-передачи" to act).forEach { (title, text) ->
        dealDocuments.add(obj("document_id" to newId("doc"), "deal_id" to d.s("id"), "title" to title,
            "status" to "draft", "created_at" to now(), "body" to text))
    }
    val item = documents.firstOrNull { it.s("bookingId") == b.s("id") }
    if (item != null) item.put("status", "draft").put("date", today())
    else documents.add(0, obj("id" to newId("d"), "title" to "Договор аренды № ${b.s("id")}", "type" to "contract",
        "status" to "draft", "date" to today(), "bookingId" to b.s("id"), "userIds" to listOf(b.s("renterId"), b.s("ownerId"))))
}

// ─── Reviews, listings, watches

private fun Portal.addReview(me: String, a: JSONObject) {
    val b = partyOf(a, me)
    ensure(b.s("status") == "completed", "not-completed")
    ensure(reviews.none { it.s("bookingId") == b.s("id") && it.s("authorId") == me }, "exists")
    val rating = a.optInt("rating")
    ensure(rating in 1..5, "invalid")
    val isOwner = b.s("ownerId") == me
    val id = a.s("id").takeIf { it.isNotBlank() && reviews.none { r -> r.s("id") == it } } ?: newId("r")
    reviews.add(0, obj("id" to id, "authorId" to me, "listingId" to if (isOwner) null else b.s("listingId"),
        "bookingId" to b.s("id"), "rating" to rating, "text" to a.s("text").take(4000), "date" to today(),
        "kind" to if (isOwner) "renter" else "listing", "targetUserId" to if (isOwner) b.s("renterId") else null))
    if (!isOwner) listing(b.s("listingId"))?.let { l ->
        val n = l.optInt("reviewsCount")
        l.put("reviewsCount", n + 1).put("rating", ((l.optDouble("rating", 0.0) * n + rating) / (n + 1) * 10).roundToInt() / 10.0)
    }
    notify(if (isOwner) b.s("renterId") else b.s("ownerId"), "Новый отзыв", "$rating★ · ${title(b)}", "review")
}

private fun Portal.editable(a: JSONObject, me: String): JSONObject {
    val l = listing(a.s("listingId")) ?: fail("invalid")
    ensure(l.s("ownerId") == me || isAdmin(me), "forbidden")
    return l
}

private fun Portal.setListingStatus(me: String, a: JSONObject) {
    val l = listing(a.s("listingId")) ?: fail("invalid")
    val to = a.s("status")
    val from = l.s("status")
    ensure(to in setOf("active", "moderation", "paused", "rejected"), "invalid")
    val admin = isAdmin(me)
    ensure(admin || l.s("ownerId") == me, "forbidden")
    // Owners may only hide and re-show their live listing, or send it back to moderation.
    if (!admin) ensure((to == "paused" && from == "active") || (to == "active" && from == "paused") ||
        (to == "moderation" && from in setOf("paused", "rejected")), "forbidden")
    l.put("status", to).put("available", to == "active")
    if (to == "rejected" && a.s("note").isNotBlank()) l.put("moderationNote", a.s("note"))
    if (admin && l.s("ownerId") != me) {
        val title = when (to) { "active" -> "Объявление одобрено"; "rejected" -> "Объявление отклонено"; else -> "Статус объявления изменён" }
        notify(l.s("ownerId"), title, l.s("title") + a.s("note").let { if (it.isBlank()) "" else " — $it" }, "moderation")
    }
}

private fun Portal.publishListing(me: String, src: JSONObject) {
    val images = src.strings("images").filter { it.isNotBlank() && !it.startsWith("data:") }
    ensure(src.s("title").isNotBlank() && src.s("category") !in setOf("", "all") && src.s("city").isNotBlank(), "missing")
    ensure(images.isNotEmpty(), "missing")
    ensure(src.money("pricePerDay") >= 0.0, "invalid")
    val specs = src.optJSONArray("specs").objects().map { obj("label" to it.s("label"), "value" to it.s("value")) }
    val l = obj(
        "id" to freshId(src.s("id"), "unit", listings), "title" to src.s("title").trim().take(140),
        "category" to src.s("category"), "subcategory" to src.s("subcategory"), "brand" to src.s("brand"),
        "model" to src.s("model"), "pricePerDay" to src.money("pricePerDay"), "deposit" to src.money("deposit"),
        "currency" to "RUB", "city" to src.s("city"), "district" to src.s("district"), "distanceKm" to 0.0,
        "lat" to src.optDouble("lat", 0.0), "lng" to src.optDouble("lng", 0.0), "rating" to 0.0, "reviewsCount" to 0,
        "image" to images.first(), "images" to images, "ownerId" to me, "description" to src.s("description").take(4000),
        "terms" to src.strings("terms"), "unavailableDates" to src.strings("unavailableDates").filter { date(it) != null }.sorted(),
        "specs" to specs, "status" to "moderation", "available" to false, "views" to 0,
        "instantBook" to src.optBoolean("instantBook"), "createdAt" to today(),
    )
    listings.add(0, l)
    admins().forEach { notify(it, "Новое объявление на модерации", l.s("title"), "moderation") }
}

private fun Portal.watchCity(me: String, a: JSONObject) {
    val city = a.s("city").split(",").first().trim()
    ensure(city.isNotBlank(), "missing")
    val category = a.s("category").takeIf { it.isNotBlank() && it != "all" } ?: "all"
    val scope = if (a.s("cityScope") == "all") "all" else "city"
    val min = if (a.has("minPrice") && !a.isNull("minPrice")) a.optInt("minPrice") else null
    val max = if (a.has("maxPrice") && !a.isNull("maxPrice")) a.optInt("maxPrice") else null
    fun key(w: JSONObject) = listOf(w.s("city").lowercase(), w.s("query").trim().lowercase(), w.s("category").ifBlank { "all" },
        w.s("minPrice"), w.s("maxPrice"), w.s("cityScope").ifBlank { "city" })
    val w = obj("id" to newId("w"), "userId" to me, "city" to city, "createdAt" to today(), "query" to a.s("query").trim(),
        "category" to category, "minPrice" to min, "maxPrice" to max, "cityScope" to scope)
    ensure(cityWatches.none { it.s("userId") == me && key(it) == key(w) }, "exists")
    cityWatches.add(0, w)
}
