// Stand-in for the Fenvolia portal server (the real one can't be had here): in-memory, for tests and local runs.
package com.fenvolia.portal

import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

/** Bytes kept by an upload and served back from /api/media/<id>. */
class Media(val id: String, val ownerId: String, val mime: String, val filename: String, val data: ByteArray)

/** Booking statuses that still hold the listing's dates. */
val HOLDING = setOf("requested", "confirmed", "signed", "active", "unreturned")

/** Handover checklist keys (data/Models.kt HANDOVER_CHECKS); a side is ready with a photo and all of them. */
val HANDOVER_KEYS = listOf("photo", "accessories", "condition", "lock")

/**
 * The whole in-memory state of the stand-in. Records are kept in the JSON shape the app parses;
 * what the app must not see (passwords, sign codes, deal fields, KYC notes) sits in separate maps.
 * Every change bumps [revision]. Not thread-safe by itself: PortalStandIn serialises access.
 */
class Portal {
    var revision = 1
    private var counter = 0
    val users = Seed.users().toMutableList()
    val listings = Seed.listings().toMutableList()
    val bookings = mutableListOf<JSONObject>()
    val conversations = mutableListOf<JSONObject>()
    val messages = mutableListOf<JSONObject>()
    val notifications = mutableListOf<JSONObject>()
    val reviews = mutableListOf<JSONObject>()
    val tickets = mutableListOf<JSONObject>()
    val documents = mutableListOf<JSONObject>()
    val dealDocuments = mutableListOf<JSONObject>()
    val purchases = mutableListOf<JSONObject>()
    val deals = mutableListOf<JSONObject>()
    val userBlocks = mutableListOf<JSONObject>()
    val cityWatches = mutableListOf<JSONObject>()
    val templates = mutableListOf<JSONObject>()
    val favorites = linkedMapOf<String, MutableList<String>>()
    val media = mutableMapOf<String, Media>()
    val passwords = users.associate { it.s("id") to SEED_PASSWORD }.toMutableMap()
    val tokens = mutableMapOf<String, String>()
    val signCodes = mutableMapOf<String, String>()
    val dealFields = mutableMapOf<String, JSONObject>()
    val kycNotes = mutableMapOf<String, String>()

    fun newId(prefix: String): String = "$prefix-${(++counter).toString(36)}${UUID.randomUUID().toString().take(4)}"

    /** The client's id when it is fresh, "exists" when taken, a new one when none was sent. */
    fun freshId(given: String, prefix: String, taken: List<JSONObject>, key: String = "id"): String {
        if (given.isBlank()) return newId(prefix)
        ensure(taken.none { it.s(key) == given }, "exists")
        return given
    }

    fun user(id: String?) = users.firstOrNull { it.s("id") == id }
    fun listing(id: String?) = listings.firstOrNull { it.s("id") == id }
    fun booking(id: String?) = bookings.firstOrNull { it.s("id") == id }
    fun conversation(id: String?) = conversations.firstOrNull { it.s("id") == id }
    fun deal(bookingId: String?) = deals.firstOrNull { it.s("bookingId") == bookingId }
    fun isAdmin(uid: String?) = user(uid)?.optBoolean("isAdmin") == true
    fun name(uid: String?) = user(uid)?.s("name").orEmpty()
    fun admins() = users.filter { it.optBoolean("isAdmin") }.map { it.s("id") }
    fun blocked(blocker: String, blockedId: String) =
        userBlocks.any { it.s("blockerId") == blocker && it.s("blockedId") == blockedId }

    // ─── Auth

    /** Signs in by phone (digits compared), email or id; answers the token and the user. */
    fun login(login: String, password: String): Pair<String, JSONObject> {
        val key = login.trim()
        if (key.isBlank() || password.isBlank()) fail("missing")
        val digits = phoneDigits(key)
        val u = users.firstOrNull {
            it.s("id").equals(key, true) || (it.s("email").isNotBlank() && it.s("email").equals(key, true)) ||
                (digits.length >= 10 && phoneDigits(it.s("phone")) == digits)
        } ?: throw PortalError("invalid", 401)
        if (passwords[u.s("id")] != password) throw PortalError("invalid", 401)
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.s("id")
        return token to publicUser(u, u.s("id"))
    }

    private fun phoneDigits(raw: String): String {
        val d = raw.filter(Char::isDigit)
        return if (d.length == 11 && d.startsWith("8")) "7" + d.drop(1) else d
    }

    /** The user id of a bearer token; null without one; "unauth" for a token this server does not know. */
    fun session(token: String?): String? {
        if (token.isNullOrBlank()) return null
        return tokens[token]?.takeIf { user(it) != null } ?: fail("unauth")
    }

    // ─── Shared side effects

    fun notify(to: String, title: String, text: String, type: String = "system") {
        if (user(to) == null) return
        notifications.add(0, obj("id" to newId("n"), "userId" to to, "title" to title, "text" to text,
            "read" to false, "type" to type, "time" to now()))
    }

    /** Finds the chat of two users (for the listing, when given) or opens it; attaches the booking. */
    fun openChat(uid: String, other: String, listingId: String?, bookingId: String?, givenId: String = ""): JSONObject {
        val found = conversations.firstOrNull { c ->
            val p = c.strings("participantIds")
            uid in p && other in p && (listingId.isNullOrBlank() || c.s("listingId") == listingId)
        }
        if (found != null) {
            if (!bookingId.isNullOrBlank() && found.s("bookingId").isBlank()) found.put("bookingId", bookingId)
            return found
        }
        val id = givenId.takeIf { it.isNotBlank() && conversation(it) == null }
            ?: if (!listingId.isNullOrBlank() && conversation("c-$listingId-$uid") == null) "c-$listingId-$uid" else newId("c")
        val c = obj("id" to id, "listingId" to listingId?.ifBlank { null }, "bookingId" to bookingId?.ifBlank { null },
            "participantIds" to listOf(uid, other), "lastMessage" to "", "lastTime" to now(),
            "unreadByUser" to mapOf(uid to 0, other to 0), "support" to false)
        conversations.add(0, c)
        return c
    }

    /** Adds a message (system when [from] is "system"), updates the preview and the others' unread. */
    fun post(c: JSONObject, from: String, text: String, photoUrl: String = "", id: String = ""): JSONObject {
        val m = obj("id" to id.ifBlank { newId("m") }, "conversationId" to c.s("id"), "fromId" to from,
            "text" to text, "time" to now(), "system" to (from == "system"), "photoUrl" to photoUrl.ifBlank { null })
        messages.add(m)
        val unread = c.optJSONObject("unreadByUser") ?: JSONObject()
        c.strings("participantIds").forEach { p -> unread.put(p, if (p == from) 0 else unread.optInt(p) + 1) }
        c.put("unreadByUser", unread).put("lastMessage", text.ifBlank { if (photoUrl.isNotBlank()) "Фото" else "" })
            .put("lastTime", m.s("time"))
        return m
    }

    fun holdEnd(b: JSONObject): String {
        val end = b.s("endDate")
        val overdue = b.s("status") in setOf("active", "unreturned") && end.isNotBlank() && end <= today()
        return if (overdue) LocalDate.now().plusDays(8).toString() else end
    }

    /** Days held by live bookings of a listing, half-open [start, holdEnd). */
    fun busyDates(listingId: String): Set<String> = buildSet {
        bookings.filter { it.s("listingId") == listingId && it.s("status") in HOLDING }.forEach { b ->
            var d = date(b.s("startDate")) ?: return@forEach
            val end = date(holdEnd(b)) ?: return@forEach
            while (d.isBefore(end)) { add(d.toString()); d = d.plusDays(1) }
        }
    }

    // ─── What a viewer sees

    fun publicUser(u: JSONObject, viewer: String?): JSONObject {
        val id = u.s("id")
        val out = u.copy()
        // Phones are public already (the app ships them in DemoData); emails only to their owner and admins.
        if (viewer != id && !isAdmin(viewer)) out.remove("email")
        out.put("listingsCount", listings.count { it.s("ownerId") == id && it.s("status") == "active" })
        out.put("rentalsCount", bookings.count { it.s("renterId") == id && it.s("status") == "completed" })
        out.put("reviewsCount", reviews.count { r ->
            r.s("targetUserId") == id || (r.s("kind") != "renter" && listing(r.s("listingId"))?.s("ownerId") == id)
        })
        return out
    }

    fun publicListing(l: JSONObject): JSONObject {
        val out = l.copy()
        out.put("favorites", favorites.values.count { l.s("id") in it })
        out.put("verified", user(l.s("ownerId"))?.s("kyc") == "verified")
        return out
    }

    /** Whether a viewer may fetch a listing by id: live ones for all, the rest for the owner and admins. */
    fun visible(l: JSONObject, viewer: String?): Boolean =
        l.s("status") in setOf("active", "paused") || l.s("ownerId") == viewer || isAdmin(viewer)

    /**
     * The contour snapshot for one viewer (null = guest), in the shape of ContourClient.kt's
     * parseSnapshot. With [catalog] false, users get only the listings their own records point at.
     */
    fun snapshot(uid: String?, catalog: Boolean): JSONObject {
        val admin = isAdmin(uid)
        val myBookings = bookings.filter { admin || it.s("renterId") == uid || it.s("ownerId") == uid }
        val bookingIds = myBookings.map { it.s("id") }.toSet()
        val myChats = conversations.filter { uid != null && uid in it.strings("participantIds") }
        val chatIds = myChats.map { it.s("id") }.toSet()
        val myDeals = deals.filter { it.s("bookingId") in bookingIds }
        val dealIds = myDeals.map { it.s("id") }.toSet()
        val favKey = uid ?: "guest"
        // The users that signed up with the viewer's referral code (ContourClient's parseUser default, compared as referralStats does).
        val code = user(uid)?.let { u -> u.s("referralCode").ifBlank { u.s("id").take(6).uppercase() } }
        val invited = users.filter { code != null && it.s("id") != uid && it.s("referredBy").equals(code, true) }.map { it.s("id") }
        val referenced = buildSet {
            myBookings.forEach { add(it.s("listingId")) }
            myChats.forEach { add(it.s("listingId")) }
            addAll(favorites[favKey].orEmpty())
        }
        val shownListings = listings.filter { l ->
            if (!visible(l, uid)) false
            else catalog || admin || l.s("ownerId") == uid || l.s("id") in referenced
        }
        return obj(
            "revision" to revision,
            "users" to users.map { publicUser(it, uid) },
            "listings" to shownListings.map { publicListing(it) },
            "bookings" to myBookings,
            "conversations" to myChats,
            "messages" to messages.filter { it.s("conversationId") in chatIds },
            "notifications" to notifications.filter { uid != null && it.s("userId") == uid },
            "reviews" to reviews,
            "tickets" to tickets.filter { uid != null && (admin || it.s("userId") == uid) },
            "documents" to documents.filter { uid != null && uid in it.strings("userIds") },
            "dealDocuments" to dealDocuments.filter { it.s("deal_id") in dealIds },
            "purchases" to purchases.filter { uid != null && (it.s("userId") == uid || it.s("userId") in invited) },
            "deals" to myDeals,
            "favoritesByUser" to mapOf(favKey to favorites[favKey].orEmpty()),
            "blockedUsers" to userBlocks.filter { uid != null && it.s("blockerId") == uid }.map { it.s("blockedId") },
            "userBlocks" to userBlocks.filter { uid != null && (it.s("blockerId") == uid || it.s("blockedId") == uid) },
            "cityWatches" to cityWatches.filter { uid != null && it.s("userId") == uid },
            "landlordTemplates" to templates.filter { uid != null && it.s("ownerId") == uid },
        )
    }
}
