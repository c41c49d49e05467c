package com.fenvolia.app.data

import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

object FenvoliaStore {
    fun recentListings(): List<Listing> = listingsByIds(listings, recentIds())

    fun updateProfile(name: String? = null, city: String? = null, bio: String? = null): Boolean {
        val uid = userId ?: return false
        val me = currentUser ?: return false
        val nextName = name?.trim() ?: me.name
        val nextCity = city?.trim() ?: me.city
        // A null argument keeps the current value. Bio is cut to 500 characters, not rejected.
        val nextBio = bio?.trim()?.take(500) ?: me.bio
        // Only supplied fields are validated, and this happens before the user list is changed, so
        // a rejection leaves state untouched.
        if (name != null && (nextName.length < 2 || nextName.length > 80)) {
            setSnack("Имя — от 2 до 80 символов")
            return false
        }
        if (city != null && (nextCity.length < 2 || nextCity.length > 80)) {
            setSnack("Город — от 2 до 80 символов")
            return false
        }

        users = users.map { user ->
            if (user.id != uid) user
            else {
                // First whitespace-separated word: " Анна Иванова " trims to "Анна Иванова" and
                // gives "Анна". It falls back to the stored first name when blank.
                val first = nextName.split(Regex("\\s+")).firstOrNull().orEmpty().ifBlank { user.firstName }
                user.copy(name = nextName, firstName = first, city = nextCity, bio = nextBio)
            }
        }
        city?.let { setCity(nextCity) }
        setSnack("Профиль сохранён в контуре")
        push(JSONObject().put("type", "updateProfile").apply {
            // Only the fields passed in are sent, so omitted ones stay unchanged downstream.
            name?.let { put("name", nextName) }
            city?.let { put("city", nextCity) }
            bio?.let { put("bio", nextBio) }
        })
        return true
    }

    fun submitKyc(note: String): Boolean {
        val body = note.trim()
        // Length is measured after trimming. The pushed note is capped at 2000 characters.
        if (body.length < 20) {
            setSnack("Опишите проверку не короче 20 символов")
            return false
        }
        val uid = userId ?: return false
        // Any status other than Verified goes back to Pending, so resubmitting is allowed.
        if (currentUser?.kyc == KycStatus.Verified) {
            setSnack("Личность уже подтверждена")
            return false
        }
        users = users.map { if (it.id == uid) it.copy(kyc = KycStatus.Pending) else it }
        setSnack("Заявка KYC ушла администратору")
        push(JSONObject().put("type", "submitKyc").put("note", body.take(2000)))
        return true
    }

    @Throws(JSONException::class)
    fun updateListing(id: String, patch: JSONObject): Boolean {
        val listing = listing(id) ?: return false
        if (listing.ownerId != userId && currentUser?.isAdmin != true) {
            setSnack("Редактировать может только владелец")
            return false
        }
        listings = listings.map {
            if (it.id != id) it
            else it.copy(
                title = patch.optString("title").ifBlank { it.title },
                description = if (patch.has("description")) patch.optString("description") else it.description,
                pricePerDay = if (patch.has("pricePerDay")) patch.jsonMoney("pricePerDay").coerceAtLeast(0.0) else it.pricePerDay,
                deposit = if (patch.has("deposit")) patch.jsonMoney("deposit").coerceAtLeast(0.0) else it.deposit,
                pickupNote = if (patch.has("pickupNote")) patch.optString("pickupNote") else it.pickupNote,
                deliveryMethod = patch.optString("deliveryMethod").ifBlank { it.deliveryMethod },
                instantBook = if (patch.has("instantBook")) patch.optBoolean("instantBook") else it.instantBook,
                city = patch.optString("city").ifBlank { it.city },
                district = if (patch.has("district")) patch.optString("district") else it.district,
                lat = if (patch.has("lat")) patch.optDouble("lat") else it.lat,
                lng = if (patch.has("lng")) patch.optDouble("lng") else it.lng
            )
        }
        setSnack("Объявление сохранено в контуре")
        push(JSONObject().put("type", "updateListing").put("listingId", id).put("patch", patch))
        return true
    }

    fun toggleListingDate(id: String, date: String): Boolean {
        val listing = listing(id) ?: return false
        if (listing.ownerId != userId && currentUser?.isAdmin != true) {
            setSnack("Календарь юнита — только владельцу")
            return false
        }
        // Days held by a deal cannot be opened or closed. Dates are compared as strings, so the
        // format must match.
        if (date in busyDealDates(id)) {
            setSnack("Этот день уже в сделке")
            return false
        }
        val has = date in listing.unavailableDates
        listings = listings.map {
            if (it.id != id) it
            else it.copy(
                unavailableDates = if (has) it.unavailableDates.filter { d -> d != date }
                else (it.unavailableDates + date).sorted()
            )
        }
        setSnack(if (has) "День открыт" else "День закрыт")
        push(JSONObject().put("type", "toggleListingDate").put("listingId", id).put("date", date))
        return true
    }

    fun replyReview(reviewId: String, text: String): Boolean {
        val body = text.trim()
        if (body.isEmpty()) return false
        val review = reviews.firstOrNull { it.id == reviewId } ?: return false
        val item = review.listingId?.let(::listing)
        // Only the listing owner may reply; unlike editing, admin rights are not checked.
        if (item == null || item.ownerId != userId) {
            setSnack("Ответить может только владелец юнита")
            return false
        }
        // Renter reviews get no reply, and a review takes at most one reply.
        if (review.kind == "renter" || review.reply != null) {
            setSnack("На этот отзыв ответить нельзя")
            return false
        }
        reviews = reviews.map {
            if (it.id != reviewId) it
            else it.copy(reply = ReviewReply(userId.orEmpty(), body, iso(LocalDate.now())))
        }
        setSnack("Ответ на отзыв сохранён")
        push(JSONObject().put("type", "replyReview").put("reviewId", reviewId).put("text", body))
        return true
    }

    fun sendDealForSignature(bookingId: String) {
        push(JSONObject().put("type", "sendDealForSignature").put("bookingId", bookingId))
        setSnack("Комплект отправлен на подпись в кабинете")
    }

    fun sendDealPackToChat(bookingId: String) {
        push(JSONObject().put("type", "sendDealPackToChat").put("bookingId", bookingId))
        setSnack("Комплект отправлен в чат сделки")
    }

    fun issueSignCode(bookingId: String, channel: String) {
        push(JSONObject().put("type", "issueSignCode").put("bookingId", bookingId).put("channel", channel))
        setSnack(
            if (channel == "email") "SMTP не подключён. Код демо — во внутреннем уведомлении."
            else "Push не подключён. Уведомление в кабинете."
        )
    }

    fun confirmSignCode(bookingId: String, code: String) {
        // Non-digits are dropped and only the first six digits kept, so "12-34-56" becomes
        // "123456" and "1234567" is cut to "123456", while "12345" is rejected.
        val digits = code.filter(Char::isDigit).take(6)
        if (digits.length != 6) {
            setSnack("Неверный код")
            return
        }
        push(JSONObject().put("type", "confirmSignCode").put("bookingId", bookingId).put("code", digits))
        setSnack("Код отправлен на проверку")
    }

}
