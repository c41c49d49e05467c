package com.fenvolia.app.data

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object FenvoliaStore {

    fun sendMessage(conversationId: String, text: String, photoUrl: String = "") {
        val senderId = userId ?: return
        val conversation = conversations.firstOrNull { it.id == conversationId } ?: return
        // A message with only a photo still gets "Фото" as its preview text. Blank text with no
        // photo sends nothing.
        val lastText = text.ifBlank { if (photoUrl.isNotBlank()) "Фото" else "" }
        if (lastText.isBlank() && photoUrl.isBlank()) return
        val message = ChatMessage(newId("m"), conversationId, senderId, text, clock(), photoUrl = photoUrl)
        messages = messages + message
        conversations = conversations.map {
            if (it.id != conversationId) return@map it
            it.copy(
                lastText = lastText,
                lastTime = message.time,
                unreadByUser = it.participantIds.associateWith { participant ->
                    if (participant == senderId) 0 else (it.unreadByUser[participant] ?: 0) + 1
                },
            )
        }
        conversation.participantIds
            .filter { it != senderId }
            .forEach { notify(it, "Новое сообщение", "${person(senderId)?.name}: $lastText") }
        push(
            JSONObject()
                .put("type", "sendMessage")
                .put("conversationId", conversationId)
                .put("text", text)
                .put("id", message.id)
                .apply { if (photoUrl.isNotBlank()) put("photoUrl", photoUrl) },
        )
    }

    fun markRead(conversationId: String) {
        val user = userId ?: return
        conversations = conversations.map {
            // Only the current user's unread count is cleared. Other participants keep theirs.
            if (it.id != conversationId) it else it.copy(unreadByUser = it.unreadByUser + (user to 0))
        }
        push(JSONObject().put("type", "markConversationRead").put("conversationId", conversationId))
    }

    fun toggleFavorite(listingId: String) {
        // Signed-out users' favourites are kept under the "guest" key, and the change is still
        // pushed.
        val key = userId ?: "guest"
        val current = favoritesByUser[key].orEmpty()
        val next = if (listingId in current) current.filterNot { it == listingId } else current + listingId
        favoritesByUser = favoritesByUser + (key to next)
        setSnack(if (listingId in next) "В избранном" else "Убрано из избранного")
        push(JSONObject().put("type", "toggleFavorite").put("listingId", listingId))
    }

    fun markNotificationsRead() {
        val user = userId ?: return
        notices = notices.map { if (it.userId == user) it.copy(isRead = true) else it }
        push(JSONObject().put("type", "markNotificationsRead"))
    }

    fun addReview(bookingId: String, rating: Int, text: String): Boolean {
        val author = userId ?: run {
            setSnack("Войдите, чтобы оставить отзыв")
            return false
        }
        val booking = bookings.firstOrNull { it.id == bookingId } ?: run {
            setSnack("Бронирование не найдено")
            return false
        }
        if (booking.status != BookingStatus.Completed) {
            setSnack("Отзыв можно оставить после завершения аренды")
            return false
        }
        val isRenter = booking.renterId == author
        val isOwner = booking.ownerId == author
        if (!isRenter && !isOwner) {
            setSnack("Отзыв оставляют только стороны сделки")
            return false
        }
        // Each party can leave at most one review per booking, so renter and owner may each review
        // once.
        if (reviews.any { it.bookingId == booking.id && it.authorId == author }) {
            setSnack("Отзыв по этой аренде уже оставлен")
            return false
        }
        val review = Review(
            newId("r"),
            author,
            targetListingId = if (isOwner) null else booking.listingId,
            bookingId = booking.id,
            rating = rating,
            text = text,
            date = iso(LocalDate.now()),
            audience = if (isOwner) "renter" else "listing",
            targetUserId = if (isOwner) booking.renterId else null,
        )
        reviews = listOf(review) + reviews
        setSnack("Спасибо за отзыв")
        push(JSONObject().put("type", "addReview").put("bookingId", bookingId).put("rating", rating).put("text", text).put("id", review.id))
        return true
    }
    fun createTicket(topic: String, category: String, text: String): Ticket? {
        val user = userId ?: return null
        // The id is "TB" followed by a random number from 1000 to 9999.
        val ticket = Ticket("TB" + (1000..9999).random(), user, topic, category, text, "open", date = iso(LocalDate.now()))
        tickets = listOf(ticket) + tickets
        setSnack("Обращение отправлено")
        push(
            JSONObject()
                .put("type", "createTicket")
                .put("topic", topic)
                .put("category", category)
                .put("text", text)
                .put("id", ticket.id),
        )
        return ticket
    }

    fun setTicketStatus(id: String, status: String) {
        tickets = tickets.map { if (it.id == id) it.copy(status = status) else it }
        setSnack("Обращение обновлено")
        push(JSONObject().put("type", "setTicketStatus").put("ticketId", id).put("status", status))
    }

    fun setListingStatus(id: String, status: String, note: String = "") {
        listings = listings.map {
            if (it.id != id) return@map it
            // The active flag always follows status. The note replaces moderationNote only for
            // "rejected" with non-blank text. Otherwise the old note is kept.
            it.copy(status = status, active = status == "active", moderationNote = if (status == "rejected") note.ifBlank { it.moderationNote } else it.moderationNote)
        }
        setSnack(
            when (status) {
                "active" -> "Объявление одобрено"
                "moderation" -> "Снова на модерации"
                "paused" -> "Объявление скрыто из ленты"
                else -> "Объявление обновлено"
            },
        )
        push(JSONObject().put("type", "setListingStatus").put("listingId", id).put("status", status).apply { if (note.isNotBlank()) put("note", note) })
    }

    fun recordListingView(listingId: String) {
        // The id is remembered as recent before the lookup, so it is stored even when no listing
        // matches or the viewer owns it.
        rememberRecent(listingId)
        val listing = listing(listingId) ?: return
        // The owner's own views are never pushed.
        if (listing.ownerId == userId) return
        push(JSONObject().put("type", "recordListingView").put("listingId", listingId))
    }

    fun rememberRecent(id: String) {
        if (id.isBlank()) return
        // The id moves to the front without duplicates, and the rest is cut to 7, so at most 8
        // entries are kept. For example, stored [a,b,c] with id b gives [b,a,c].
        val next = listOf(id) + recentIds().filterNot { it == id }.take(7)
        prefs().edit().putString("recentListings", JSONArray(next).toString()).apply()
    }

    fun recentIds(): List<String> {
        // Unparsable stored JSON yields an empty list instead of throwing.
        val array = runCatching { JSONArray(prefs().getString("recentListings", "[]")) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
    }

}
