package com.fenvolia.app.data

import org.json.JSONArray
import org.json.JSONObject

// This file is part 5 of 10 of the FenvoliaStore class. This part holds the handover,
// smart deal and conversation actions, which update the local deal and conversation
// lists and push a JSON action for each one. Members used here, declared in other parts:
//   val userId: String?
//   val bookings: List<Booking>
//   var conversations: List<Conversation> (private set)
//   var deals: List<Deal> (private set)
//   var snack: String
//   fun dealFor(bookingId: String): Deal?
//   private fun push(action: JSONObject)
class FenvoliaStore {

    fun patchHandover(bookingId: String, side: String, photos: List<String>, checks: List<String>) {
        val uid = userId ?: return
        val booking = bookings.firstOrNull { it.id == bookingId } ?: return
        // Only the owner or the renter of the booking may change its handover.
        if (booking.ownerId != uid && booking.renterId != uid) return
        // Pickup can be recorded only while the booking is Signed or Active, and return only while
        // it is Active or Unreturned.
        val pickupOk = booking.status == BookingStatus.Signed || booking.status == BookingStatus.Active
        val returnOk = booking.status == BookingStatus.Active || booking.status == BookingStatus.Unreturned
        if (side == "pickup" && !pickupOk) return
        if (side == "return" && !returnOk) return
        // Blank and repeated photos are dropped and at most 8 are kept, earliest first, so a photo
        // added through addHandoverPhoto once 8 are stored is silently discarded.
        val safePhotos = photos.filter { it.isNotBlank() }.distinct().take(8)
        val safeChecks = checks.filter { it.isNotBlank() }.distinct()
        // A missing deal is created on the spot, e.g. booking "b1" gets deal "deal-b1".
        val current = dealFor(bookingId) ?: Deal(id = "deal-$bookingId", bookingId = bookingId)
        val nextSide = HandoverSide(photos = safePhotos, checks = safeChecks)
        val nextHandover = if (side == "pickup") current.handover.copy(pickup = nextSide) else current.handover.copy(returning = nextSide)
        // The updated deal replaces any deal with the same booking and moves to the front, so each
        // booking keeps exactly one deal.
        deals = listOf(current.copy(handover = nextHandover)) + deals.filterNot { it.bookingId == bookingId }
        val photosArr = JSONArray()
        safePhotos.forEach { photosArr.put(it) }
        val checksArr = JSONArray()
        safeChecks.forEach { checksArr.put(it) }
        push(JSONObject().put("type", "patchHandover").put("bookingId", bookingId).put("side", side).put("photos", photosArr).put("checks", checksArr))
    }

    fun startSmartDeal(bookingId: String) {
        // Only pushes the action and the local deal list is not touched here.
        push(JSONObject().put("type", "startSmartDeal").put("bookingId", bookingId))
        snack = "Оформление передачи открыто"
    }

    fun patchSmartDealPages(bookingId: String, pages: List<String>) {
        // At most two pages are kept, and the status becomes document_uploaded even when the list
        // ends up empty.
        val next = pages.filter { it.isNotBlank() }.distinct().take(2)
        val arr = JSONArray()
        next.forEach { arr.put(it) }
        val current = dealFor(bookingId) ?: Deal(id = "deal-$bookingId", bookingId = bookingId)
        deals = listOf(current.copy(smartDeal = current.smartDeal.copy(pages = next, status = "document_uploaded"))) + deals.filterNot { it.bookingId == bookingId }
        push(JSONObject().put("type", "patchSmartDealPages").put("bookingId", bookingId).put("pages", arr))
    }

    // Keeps at most two pages: once two are present, the new photo replaces the second one.
    fun addSmartDealPhoto(bookingId: String, url: String) {
        val current = dealFor(bookingId)?.smartDeal?.pages ?: emptyList()
        // For example, pages [a, b] plus c become [a, c].
        val next = if (current.size >= 2) listOf(current.first(), url) else current + url
        patchSmartDealPages(bookingId, next)
    }

    fun generateSmartDealPack(bookingId: String, fromProfile: Boolean = false) {
        push(JSONObject().put("type", "generateSmartDealPack").put("bookingId", bookingId).put("fromProfile", fromProfile))
        snack = if (fromProfile) "Комплект из профиля, без сверки документа" else "Формируем комплект"
    }

    fun chooseSmartDealSigning(bookingId: String, method: String) {
        push(JSONObject().put("type", "chooseSmartDealSigning").put("bookingId", bookingId).put("method", method))
        snack = if (method == "paper") "Выбрана бумажная подпись" else "Отправлено на подпись в кабинете (не УКЭП)"
    }

    fun confirmSmartDealPaper(bookingId: String) {
        push(JSONObject().put("type", "confirmSmartDealPaper").put("bookingId", bookingId))
        snack = "Бумажная подпись вашей стороны отмечена"
    }

    fun cancelSmartDeal(bookingId: String) {
        push(JSONObject().put("type", "cancelSmartDeal").put("bookingId", bookingId))
        snack = "Оформление передачи отменено"
    }

    fun addHandoverPhoto(bookingId: String, side: String, url: String) {
        val current = if (side == "pickup") dealFor(bookingId)?.handover?.pickup else dealFor(bookingId)?.handover?.returning
        // The side's existing checks are passed on so that adding a photo does not clear them.
        patchHandover(bookingId, side, (current?.photos ?: emptyList()) + url, current?.checks ?: emptyList())
    }

    fun toggleHandoverCheck(bookingId: String, side: String, checkId: String) {
        val current = if (side == "pickup") dealFor(bookingId)?.handover?.pickup else dealFor(bookingId)?.handover?.returning
        val checks = current?.checks ?: emptyList()
        val next = if (checks.contains(checkId)) checks.filterNot { it == checkId } else checks + checkId
        patchHandover(bookingId, side, current?.photos ?: emptyList(), next)
    }

    // Returns the id of an existing conversation with the participant (for the listing, if given),
    // attaching the booking to it when it has none; otherwise creates a new conversation.
    fun openConversation(participantId: String, listingId: String? = null, bookingId: String? = null): String {
        // Without a signed-in user nothing is opened or pushed.
        val uid = userId ?: return ""
        // The first conversation holding both users wins, and a null listingId matches any
        // listing.
        val existing = conversations.firstOrNull { c ->
            c.participantIds.contains(uid) && c.participantIds.contains(participantId) &&
                (listingId == null || c.listingId == listingId)
        }
        if (existing != null) {
            if (bookingId != null && existing.bookingId == null) {
                conversations = conversations.map {
                    if (it.id == existing.id) it.copy(bookingId = bookingId) else it
                }
            }
            return existing.id
        }
        // Listing conversations get a stable id per listing and user.
        val id = if (listingId != null) "c-$listingId-$uid" else "c-${newId()}"
        val opened = Conversation(id, listingId, bookingId, listOf(uid, participantId), "", clock(), mapOf(uid to 0, participantId to 0))
        conversations = listOf(opened) + conversations
        val json = JSONObject().put("type", "openConversation").put("participantId", participantId).put("id", id)
        if (listingId != null) json.put("listingId", listingId)
        push(json)
        return id
    }
}
