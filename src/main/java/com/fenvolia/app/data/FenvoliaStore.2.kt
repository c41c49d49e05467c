package com.fenvolia.app.data

import java.time.Instant
import java.util.Locale
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object FenvoliaStore {
    internal var lastRevision = 0

    /**
     * With SupervisorJob, one failed launch does not cancel the others. Main keeps snack and
     * session writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val sessionHydrateTried = mutableSetOf<String>()
    internal val hiddenTemplateIds = mutableSetOf<String>()

    fun login(id: String) {
        // Demo users are matched first, then loaded users.
        val user = DemoData.users.firstOrNull { it.id == id }
            ?: users.firstOrNull { it.id == id }
            ?: return
        // Logs in by phone, falling back to email and then id, with a fixed password.
        loginPhone(user.phone.ifBlank { user.email }.ifBlank { user.id }, "Fenvolia1")
    }

    fun loginPhone(phone: String, password: String, onDone: ((Boolean) -> Unit)? = null) {
        // The address is read once, before launching, so a later change does not affect this
        // request.
        val base = portalUrl
        scope.launch {
            try {
                @Suppress("DEPRECATION")
                val res = ServerClient.call(base, "POST", "/public/auth/phone-login") {
                    put("phone", phone).put("password", password)
                }
                sessionToken = res.getString("token")
                userId = res.getString("userId")
                prefs().edit().putString("userId", userId).putString("sessionToken", sessionToken).apply()
                snack = "Вход выполнен"
                onDone?.invoke(true)
            } catch (e: Exception) { snack = "Вход не выполнен: ${e.message}"; onDone?.invoke(false) }
        }
    }

    fun logout() {
        val base = portalUrl
        val token = sessionToken
        userId = null
        sessionToken = null
        prefs().edit().remove("userId").remove("sessionToken").apply()
        blockedUsers = emptyList()
        lastRevision = 0
        sessionHydrateTried.clear()
        hiddenTemplateIds.clear()
        // The server session is closed in the background with the token captured before clearing.
        scope.launch {
            try {
                // With no token or portal address, the server call is skipped, but the reset
                // message still shows.
                if (token != null && base.isNotBlank()) {
                    @Suppress("DEPRECATION")
                    ServerClient.call(base, "POST", "/public/auth/logout") {}
                }
                snack = "Сессия сброшена"
            } catch (e: Exception) {
                snack = "Сессия сброшена локально: ${e.message}"
            }
        }
    }

    fun reset() {
        logout()
        query = ""
        category = "all"
        // logout's background job sets snack again when it finishes, so this message may be
        // replaced by its result.
        snack = "Сессия сброшена"
    }

    fun filteredListings(): List<Listing> {
        val q = query.trim().lowercase()
        // Only the text before the first comma is used, so "Kazan, Tatarstan" scopes to "kazan".
        val scope = city.split(",")[0].lowercase().trim()
        // Only narrow by city when at least one listing matches it.
        val hasScoped = listings.any {
            "${it.city} ${it.district}".lowercase().contains(scope)
        }
        return listings
            .filter {
                // A blank status is treated as active.
                if (it.status.isNotBlank() && it.status != "active") return@filter false
                // A non-empty query searches across all cities: the city scope applies only when
                // the query is blank.
                when {
                    category != "all" && it.category != category -> false
                    q.isNotEmpty() -> listOf(it.title, it.brand, it.model, it.description, it.subcategory, it.category, it.city).joinToString(" ").lowercase().contains(q)
                    hasScoped -> "${it.city} ${it.district}".lowercase().contains(scope)
                    else -> true
                }
            }
            .sortedWith(compareByDescending<Listing> { it.sponsored }.thenBy { it.city }.thenByDescending { it.rating }.thenBy { it.title })
    }

    /**
     * With no logged-in user, favorites are kept under "guest".
     */
    fun favoriteIds(): List<String> = favoritesByUser[userId ?: "guest"].orEmpty()

    fun favoriteListings(): List<Listing> {
        val ids = favoriteIds()
        return listings.filter { it.id in ids }
    }

    fun myListings(): List<Listing> = listings.filter { it.ownerId == userId }

    fun myTickets(): List<Ticket> {
        val user = currentUser
        return if (user?.isAdmin() == true) tickets else tickets.filter { it.userId == userId }
    }

    fun referralStats(): ReferralStats {
        val me = currentUser ?: return ReferralStats(0, 0, 0)
        val code = me.referralCode
        if (code.isBlank()) return ReferralStats(0, 0, 0)
        val invited = users.filter { it.id != me.id && it.referredBy.equals(code, ignoreCase = true) }
        val paidNetwork = invited
            .map { invitedUser -> purchases.filter { it.userId == invitedUser.id }.sumOf { it.amount } }
        return ReferralStats(
            invited.size,
            paidNetwork.count { it > 0 },
            paidNetwork.sumOf { round(it * 0.10).toInt() },
        )
    }

    fun replyTicket(id: String, text: String): Boolean {
        val actor = userId ?: return false
        val value = text.trim()
        if (value.isEmpty()) return false
        val ticket = tickets.firstOrNull { it.id == id } ?: return false
        if (ticket.userId != actor && currentUser?.isAdmin() != true) {
            snack = "Нельзя ответить в чужом обращении"
            return false
        }
        val reply = TicketReply(newId("tr"), actor, value, Instant.now().toString())
        tickets = tickets.map {
            if (it.id != id) return@map it
            // A resolved ticket is reopened only when its author replies.
            val status = when {
                it.status == "resolved" && actor == it.userId -> "waiting"
                // An admin reply leaves a resolved ticket resolved; every other reply sets it to
                // waiting.
                it.status == "resolved" -> "resolved"
                else -> "waiting"
            }
            it.copy(replies = it.replies + reply, status = status)
        }
        snack = "Ответ отправлен"
        push(JSONObject().put("type", "replyTicket").put("ticketId", id).put("text", value))
        return true
    }

    /**
     * Documents with no userIds are shown to everyone.
     */
    fun myDocuments(): List<DocItem> = documents.filter { it.userIds.isEmpty() || userId in it.userIds }

    /**
     * Purchases without a userId are shown to every user.
     */
    fun myPurchases(): List<Purchase> = purchases.filter { it.userId == null || it.userId == userId }

    fun myNotices(): List<Notice> = notices.filter { it.userId == userId }

    fun unreadNotices(): Int = myNotices().count { !it.read }

    fun listingReviews(listingId: String): List<Review> = reviews.filter {
        it.listingId == listingId && it.kind != "renter"
    }

    fun similarListings(listing: Listing, limit: Int = 6): List<Listing> = listings
        .filter { it.id != listing.id && it.status == "active" && it.category == listing.category }
        .sortedWith(
            compareByDescending<Listing> { it.district == listing.district && it.city == listing.city }
                .thenByDescending { it.sponsored },
        )
        .take(limit)

    fun canRepeatRent(listing: Listing): Boolean {
        val actor = userId ?: return false
        return listing.status == "active" && bookings.any {
            it.listingId == listing.id && it.renterId == actor && it.status == BookingStatus.Completed
        }
    }
}
