package com.fenvolia.app.data

import java.time.LocalDate
import kotlin.math.round
import org.json.JSONObject

object FenvoliaStore {
    private var userBlocks: List<UserBlock> = emptyList()

    fun crmColumn(status: BookingStatus): String = when (status) {
        BookingStatus.Requested -> "requested"
        // Unreturned counts as active, and any status not listed, such as Documents or Signed,
        // falls into "pipeline".
        BookingStatus.Active, BookingStatus.Unreturned -> "active"
        BookingStatus.Completed -> "completed"
        BookingStatus.Cancelled, BookingStatus.Rejected, BookingStatus.Expired, BookingStatus.Noshow -> "closed"
        else -> "pipeline"
    }

    fun bookingNeedsAction(booking: Booking, asLandlord: Boolean): Boolean {
        val uid = userId ?: return false
        val today = LocalDate.now().iso()
        if (asLandlord) {
            if (booking.ownerId != uid) return false
            if (booking.status == BookingStatus.Requested) return true
            if (booking.status == BookingStatus.Unreturned) return true
            if (booking.status == BookingStatus.Signed) return true
            // Dates are compared as strings, which orders correctly only while both sides use the
            // same zero-padded year-month-day form; an overdue active deal needs the landlord's
            // action.
            if (booking.status == BookingStatus.Active && booking.endDate.isNotBlank() && booking.endDate <= today) return true
            if (booking.status == BookingStatus.Documents && !booking.signedByOwner) return true
            return false
        }
        if (booking.renterId != uid) return false
        if (booking.status == BookingStatus.Unreturned) return true
        // Same string date rule as the landlord branch; an overdue active deal also needs the
        // renter's action.
        if (booking.status == BookingStatus.Active && booking.endDate.isNotBlank() && booking.endDate <= today) return true
        if ((booking.status == BookingStatus.Documents || booking.status == BookingStatus.Signed) && !booking.signedByRenter) return true
        return false
    }

    fun crmDeals(asLandlord: Boolean): List<Booking> {
        val uid = userId ?: return emptyList()
        return bookings.filter { if (asLandlord) it.ownerId == uid else it.renterId == uid }
    }

    fun crmNeedsAction(asLandlord: Boolean): List<Booking> = crmDeals(asLandlord).filter { bookingNeedsAction(it, asLandlord) }

    fun crmMoney(asLandlord: Boolean, completedOnly: Boolean = true): Int {
        val deals = crmDeals(asLandlord)
        // Without `completedOnly`, this sums deals still in progress, excluding both completed and
        // closed ones.
        return if (completedOnly) deals.filter { it.status == BookingStatus.Completed }.sumOf { it.total }
        else deals.filter {
            it.status != BookingStatus.Requested && it.status != BookingStatus.Cancelled &&
                it.status != BookingStatus.Rejected && it.status != BookingStatus.Expired &&
                it.status != BookingStatus.Noshow && it.status != BookingStatus.Completed
        }.sumOf { it.total }
    }

    fun busyDealDates(listingId: String): Set<String> {
        val out = mutableSetOf<String>()
        val active = setOf(BookingStatus.Requested, BookingStatus.Documents, BookingStatus.Signed, BookingStatus.Active, BookingStatus.Unreturned)
        bookings.filter { it.listingId == listingId && it.status in active }.forEach { b ->
            try {
                var day = LocalDate.parse(b.startDate)
                // The range is half-open, so the hold-end day itself stays free. A booking with an
                // unparseable date is silently left out.
                val end = LocalDate.parse(b.bookingHoldEnd())
                while (day.isBefore(end)) {
                    out.add(day.iso())
                    day = day.plusDays(1)
                }
            } catch (_: Exception) {}
        }
        return out
    }

    fun isFavorite(listingId: String): Boolean = listingId in favoriteIds()

    fun cityHasInventory(): Boolean {
        val normalized = city.split(",")[0].lowercase().trim()
        return listings.any { "${it.city} ${it.district}".lowercase().contains(normalized) }
    }

    fun myBookings(): List<Booking> = bookings.filter { it.renterId == userId || it.ownerId == userId }
    /**
     * A chat is hidden when any other participant is someone this user blocked.
     */
    fun myChats(): List<Conversation> = conversations.filter { userId != null && userId in it.participantIds && it.participantIds.none { p -> p != userId && p in myBlockedIds() } }
    private fun myBlockedIds(): List<String> = userBlocks.filter { it.blockerId == userId }.map { it.blockedId }
    /**
     * The `return 0` inside the lambda leaves `unreadTotal` itself, so a signed-out user gets 0
     * instead of a per-conversation default.
     */
    fun unreadTotal(): Int = conversations.sumOf { it.unreadByUser[userId ?: return 0] ?: 0 }

    fun canBook(listing: Listing, start: String, end: String): String? {
        if (userId == null) return "Войдите, чтобы отправить заявку"
        if (currentUser?.kyc != KycStatus.Verified) return "Подтвердите личность, чтобы отправить заявку"
        if (listing.ownerId == userId) return "Это ваш юнит"
        if (listing.status.isNotBlank() && listing.status != "active") return "Объявление недоступно для бронирования"
        if (!listing.available) return "Объявление недоступно для бронирования"
        if (end <= start) return "Дата окончания должна быть позже начала"
        val today = LocalDate.now().iso()
        // `end <= today` also rejects a stay that ends today.
        if (start < today || end <= today) return "Нельзя бронировать уже прошедшие даты"
        if (bookings.any {
                it.listingId == listing.id && it.status != BookingStatus.Cancelled && it.status != BookingStatus.Rejected &&
                    it.status != BookingStatus.Expired && it.status != BookingStatus.Noshow && it.status != BookingStatus.Completed &&
                    datesOverlap(start, end, it.startDate, it.bookingHoldEnd())
            }) return "Эти даты уже заняты"
        // The owner's closed dates are checked on [start, end), matching the busy-day range where
        // the last day is not occupied.
        if (listing.unavailableDates.any { it >= start && it < end }) return "Владелец закрыл эти даты"
        return null
    }

    fun createBooking(listingId: String, start: String, end: String, message: String): Booking? {
        val listing = listing(listingId) ?: return null
        val uid = userId ?: return null
        // A refusal reason goes to the snackbar and nothing is created.
        canBook(listing, start, end)?.let { snack = it; return null }
        // `canBook` already requires `end > start`, so the floor of one night only matters if
        // `nightsBetween` counts zero. Example: 3 nights at 1250.4 gives 3751.2, stored as 3751.
        val nights = nightsBetween(start,end).coerceAtLeast(1)
        val instant = listing.instantBook
        val b = Booking(
            id = "BA-${LocalDate.now().year}-${newId().takeLast(4).uppercase()}",
            listingId = listing.id,
            renterId = uid,
            ownerId = listing.ownerId,
            startDate = start,
            endDate = end,
            total = round(nights * listing.pricePerDay).toInt(),
            status = if (instant) BookingStatus.Documents else BookingStatus.Requested,
            message = message,
        )
        // New bookings are put first, so lists stay newest-first.
        bookings = listOf(b) + bookings
        openConversation(listing.ownerId, listing.id, b.id)
        notify(listing.ownerId, if (instant) "Документы готовы" else "Новая заявка", "${person(uid)?.name} · ${listing.title}")
        notify(uid, if (instant) "Подтверждено сразу — подпишите документы" else "Заявка отправлена", listing.title)
        snack = if (instant) "Подтверждено сразу — подпишите документы" else "Заявка отправлена"
        push(JSONObject().put("type","createBooking").put("id",b.id).put("listingId",listing.id).put("startDate",start).put("endDate",end).put("startTime","10:00").put("endTime","18:00").put("message",message))
        return b
    }

}
