package com.fenvolia.app.data

import java.time.LocalDate
import org.json.JSONObject

// This file is one part of the FenvoliaStore class. It holds the booking actions that
// change a booking's status or proposed dates and then report the change.
// The other parts declare the members listed below that this part uses:
//   val userId: String?
//   val bookings: List<Booking>
//   private fun setBookings(list: List<Booking>)
//   var snack: String
//   fun listing(id: String): Listing?
//   fun dealFor(bookingId: String): Deal?
//   private fun notify(to: String, title: String, text: String)
//   private fun pushStatus(id: String, status: String)
//   private fun push(action: JSONObject)
class FenvoliaStore {
    fun confirm(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        // Only the owner may confirm, and only from Requested. Repeat or late calls do nothing.
        if (b.status != BookingStatus.Requested || b.ownerId != userId) return
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Documents) else it })
        notify(b.renterId, "Бронирование подтверждено", listing(b.listingId)?.title ?: id)
        snack = "Заявка принята, сформирован договор"
        pushStatus(id, "confirmed")
    }

    fun reject(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.status != BookingStatus.Requested || b.ownerId != userId) return
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Rejected) else it })
        snack = "Заявка отклонена"
        pushStatus(id, "rejected")
    }

    /** Владелец предлагает другие даты (заявка ещё не подтверждена). */
    fun proposeDates(id: String, start: String, end: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.status != BookingStatus.Requested || b.ownerId != userId) return
        // These are plain string comparisons. They order dates correctly only when both values use
        // the same fixed-width form, such as yyyy-MM-dd.
        if (start.isBlank() || end.isBlank() || end <= start) {
            snack = "Проверьте даты"
            return
        }
        setBookings(bookings.map { if (it.id == id) it.copy(proposedStartDate = start, proposedEndDate = end) else it })
        snack = "Другие даты отправлены"
        push(JSONObject().put("type", "proposeBookingDates").put("bookingId", id).put("startDate", start).put("endDate", end))
    }

    /** Арендатор принимает (accept=true) — переносит даты; любая сторона может отклонить — оставляет исходные. */
    fun resolveDates(id: String, accept: Boolean) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        val isRenter = b.renterId == userId
        val isOwner = b.ownerId == userId
        // A blank proposed start means no proposal is pending.
        if (b.proposedStartDate.isBlank()) return
        // Only the renter may accept new dates. Either party may withdraw them.
        if (accept && !isRenter) return
        if (!accept && !isRenter && !isOwner) return
        setBookings(bookings.map {
            if (it.id != id) return@map it
            // This copies the proposed dates read before the update, then clears them so the
            // proposal cannot be applied twice.
            if (accept) it.copy(startDate = b.proposedStartDate, endDate = b.proposedEndDate, proposedStartDate = "", proposedEndDate = "")
            else it.copy(proposedStartDate = "", proposedEndDate = "")
        })
        snack = if (accept) "Новые даты приняты" else "Предложение дат снято"
        push(JSONObject().put("type", "resolveProposedDates").put("bookingId", id).put("accept", accept))
    }

    // Digital contract: both parties sign; performance opens only after both.
    fun sign(id: String) {
        val me = userId ?: return
        val b = bookings.firstOrNull { it.id == id } ?: return
        val isOwner = b.ownerId == me
        val isRenter = b.renterId == me
        if (!isOwner && !isRenter) return
        // Signed is accepted as well as Documents, so a repeat signature after both have signed is
        // a harmless no-op.
        if (b.status != BookingStatus.Documents && b.status != BookingStatus.Signed) return
        // Each flag is OR-ed with the stored one, so the second signer keeps the first signature.
        // Repeat calls by the same party change nothing.
        val owner = b.signedByOwner || isOwner
        val renter = b.signedByRenter || isRenter
        val both = owner && renter
        setBookings(bookings.map {
            // The status moves to Signed only once both flags are set. Until then it stays
            // Documents.
            if (it.id == id) it.copy(signedByOwner = owner, signedByRenter = renter, status = if (both) BookingStatus.Signed else it.status)
            else it
        })
        notify(
            if (isOwner) b.renterId else b.ownerId,
            if (both) "Договор подписан обеими сторонами" else "Подпись второй стороны",
            listing(b.listingId)?.title ?: id,
        )
        snack = "Подпись сохранена"
        push(JSONObject().put("type", "signBooking").put("bookingId", id))
    }

    /** Owner hands over the rental — only allowed once the contract is signed. */
    fun startRental(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.ownerId != userId || b.status != BookingStatus.Signed) return
        // Стартовая съёмка — обязательно зафиксировать фото выдачи и чек-лист передачи.
        val pickup = dealFor(id)?.handover?.pickup
        // This returns without a status change when there is no deal, no pickup record, or an
        // unfinished checklist.
        if (pickup == null || !pickup.ready()) {
            snack = "Сначала добавьте фото выдачи и отметьте чек-лист"
            return
        }
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Active) else it })
        notify(b.renterId, "Аренда началась", listing(b.listingId)?.title ?: id)
        snack = "Аренда началась"
        pushStatus(id, "active")
    }

    fun complete(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.ownerId != userId || (b.status != BookingStatus.Active && b.status != BookingStatus.Unreturned)) return
        // Финальная съёмка — обязательно зафиксировать фото возврата и чек-лист проверки.
        if (b.status == BookingStatus.Active) {
            val returning = dealFor(id)?.handover?.returning
            if (returning == null || !returning.ready()) {
                snack = "Сначала добавьте фото возврата и отметьте чек-лист"
                return
            }
        }
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Completed) else it })
        snack = "Аренда завершена"
        pushStatus(id, "completed")
    }

    fun markUnreturned(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        if (b.ownerId != userId || b.status != BookingStatus.Active) return
        val today = iso(LocalDate.now())
        // The comparison is on strings against today's ISO date. The owner may mark the item
        // unreturned from the end date itself onward. A blank end date blocks this action.
        if (b.endDate.isBlank() || b.endDate > today) return // настал момент возврата = дата конца аренды
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Unreturned) else it })
        snack = "Отмечено: не вернули"
        pushStatus(id, "unreturned")
    }

    fun cancel(id: String) {
        val b = bookings.firstOrNull { it.id == id } ?: return
        // The renter may cancel only before signing is complete. Once the status is Signed,
        // cancelling is refused.
        val cancellable = b.status == BookingStatus.Requested || b.status == BookingStatus.Documents
        if (b.renterId != userId || !cancellable) return
        setBookings(bookings.map { if (it.id == id) it.copy(status = BookingStatus.Cancelled) else it })
        notify(b.ownerId, "Бронирование отменено", listing(b.listingId)?.title ?: id)
        snack = "Заявка отменена"
        pushStatus(id, "cancelled")
    }

}
