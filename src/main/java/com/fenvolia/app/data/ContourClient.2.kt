package com.fenvolia.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every collection is optional: a missing or non-array key yields an empty list, and revision
 * falls back to 0. Templates are read from "landlordTemplates", not from the field name.
 */
fun parseSnapshot(root: JSONObject): ContourSnapshot = ContourSnapshot(
    revision = root.optInt("revision", 0),
    users = root.optJSONArray("users").mapObjects(::parseUser),
    listings = root.optJSONArray("listings").mapObjects(::parseListing),
    bookings = root.optJSONArray("bookings").mapObjects(::parseBooking),
    conversations = root.optJSONArray("conversations").mapObjects(::parseConversation),
    messages = root.optJSONArray("messages").mapObjects(::parseMessage),
    notifications = root.optJSONArray("notifications").mapObjects(::parseNotice),
    reviews = root.optJSONArray("reviews").mapObjects(::parseReview),
    tickets = root.optJSONArray("tickets").mapObjects(::parseTicket),
    documents = root.optJSONArray("documents").mapObjects(::parseDoc),
    dealDocuments = root.optJSONArray("dealDocuments").mapObjects(::parseDealDocument),
    purchases = root.optJSONArray("purchases").mapObjects(::parsePurchase),
    deals = root.optJSONArray("deals").mapObjects(::parseDeal),
    favoritesByUser = parseStringListMap(root.optJSONObject("favoritesByUser")),
    blockedUsers = stringList(root.optJSONArray("blockedUsers")),
    userBlocks = root.optJSONArray("userBlocks").mapObjects(::parseUserBlock),
    cityWatches = root.optJSONArray("cityWatches").mapObjects(::parseCityWatch),
    landlordDocTemplates = root.optJSONArray("landlordTemplates").mapObjects(::parseLandlordTemplate)
)

private fun parseUserBlock(o: JSONObject): UserBlock =
    UserBlock(blockerId = o.optString("blockerId"), blockedId = o.optString("blockedId"))

fun parseUser(o: JSONObject): User = User(
    id = o.getString("id"),
    name = o.optString("name"),
    firstName = o.optString("firstName").ifBlank { o.optString("name").substringBefore(" ") },
    city = o.optString("city"),
    phone = o.optString("phone"),
    avatar = o.optString("avatar"),
    bio = o.optString("bio"),
    kyc = parseKyc(o.optString("kyc")),
    renterRating = o.optDouble("renterRating", 0.0),
    landlordRating = o.optDouble("landlordRating", 0.0),
    isAdmin = o.optBoolean("isAdmin") || o.optString("id") == "admin",
    about = o.optString("bio"),
    email = o.optString("email"),
    country = o.optString("country").ifBlank { "Россия" },
    myListingsCount = o.optInt("listingsCount"),
    myRentalsCount = o.optInt("rentalsCount"),
    referralCode = o.optString("referralCode").ifBlank { o.optString("id").take(6).uppercase() },
    referredBy = o.optString("referredBy"),
    emailVerified = o.optBoolean("verified") || o.optString("kyc") == "verified",
    reviewsCount = o.optInt("reviewsCount"),
    notificationPrefs = parseNotificationPrefs(o.optJSONObject("notificationPrefs"))
)

/**
 * All channels default to off when the object, the channel or the key is missing.
 */
private fun parseNotificationPrefs(o: JSONObject?): NotificationPrefs {
    val email = o?.optJSONObject("email")
    val push = o?.optJSONObject("push")
    return NotificationPrefs(
        emailMessage = email?.optBoolean("message") == true,
        emailBooking = email?.optBoolean("booking") == true,
        emailDeal = email?.optBoolean("deal") == true,
        pushMessage = push?.optBoolean("message") == true,
        pushBooking = push?.optBoolean("booking") == true,
        pushDeal = push?.optBoolean("deal") == true
    )
}

private fun parseCityWatch(o: JSONObject): CityWatch = CityWatch(
    id = o.optString("id"),
    userId = o.optString("userId"),
    city = o.optString("city"),
    createdAt = o.optString("createdAt"),
    query = o.optString("query"),
    category = o.optString("category").ifBlank { "all" },
    minPrice = if (o.has("minPrice") && !o.isNull("minPrice")) o.optInt("minPrice") else null,
    maxPrice = if (o.has("maxPrice") && !o.isNull("maxPrice")) o.optInt("maxPrice") else null,
    cityScope = o.optString("cityScope").ifBlank { "city" }
)

fun parseListing(o: JSONObject): Listing {
    val imgs = stringList(o.optJSONArray("images"))
    // Если первый элемент images пустой или его нет, берём поле image
    val mainImage = imgs.firstOrNull().orEmpty().ifBlank { o.optString("image") }
    val terms = stringList(o.optJSONArray("terms"))
    val unavailable = stringList(o.optJSONArray("unavailableDates"))
    return Listing(
        id = o.getString("id"),
        title = o.optString("title"),
        category = o.optString("category"),
        subcategory = o.optString("subcategory"),
        brand = o.optString("brand"),
        model = o.optString("model"),
        pricePerDay = jsonMoney(o, "pricePerDay"),
        deposit = jsonMoney(o, "deposit"),
        currency = o.optString("currency").ifBlank { "RUB" }.uppercase(),
        city = o.optString("city"),
        district = o.optString("district"),
        distance = o.optDouble("distanceKm", 0.0),
        rating = o.optDouble("rating", 0.0),
        reviews = o.optInt("reviewsCount"),
        image = mainImage,
        ownerId = o.optString("ownerId"),
        description = o.optString("description"),
        terms = terms,
        unavailableDates = unavailable,
        verifiedOwner = o.optBoolean("verified", true),
        boostActive = o.optBoolean("boosted"),
        images = if (imgs.isEmpty()) listOfNotNull(mainImage.ifBlank { null }) else imgs,
        lat = o.optDouble("lat", 0.0),
        lng = o.optDouble("lng", 0.0),
        status = o.optString("status").ifBlank { "active" },
        specs = parseSpecs(o.optJSONArray("specs")),
        available = if (o.has("available")) o.optBoolean("available", true) else o.optString("status") != "paused",
        viewCount = o.optInt("views"),
        favoriteCount = o.optInt("favorites"),
        instantBook = o.optBoolean("instantBook"),
        pickupNote = o.optString("pickupNote"),
        deliveryMethod = o.optString("deliveryMethod").ifBlank { "meetup" },
        moderationNote = o.optString("moderationNote"),
        paidPlacement = o.optBoolean("paidPlacement"),
        paidMonthlyFee = jsonMoney(o, "paidMonthlyFee")
    )
}

private fun parseBooking(o: JSONObject): Booking = Booking(
    id = o.getString("id"),
    listingId = o.optString("listingId"),
    renterId = o.optString("renterId"),
    ownerId = o.optString("ownerId"),
    startDate = o.optString("startDate"),
    endDate = o.optString("endDate"),
    total = o.optInt("total"),
    status = parseBookingStatus(o.optString("status")),
    message = o.optString("message"),
    signedByOwner = o.optBoolean("signedByOwner"),
    signedByRenter = o.optBoolean("signedByRenter"),
    startTime = o.optString("startTime").ifBlank { "10:00" },
    endTime = o.optString("endTime").ifBlank { "18:00" },
    proposedStartDate = o.optString("proposedStartDate"),
    proposedEndDate = o.optString("proposedEndDate")
)

private fun parseHandoverSide(o: JSONObject?): HandoverSide = HandoverSide(
    photos = stringList(o?.optJSONArray("photos")),
    checks = stringList(o?.optJSONArray("checks"))
)

/**
 * A missing smartDeal or signing object yields a deal with every default ("idle", "passport",
 * "none", unsigned).
 */
private fun parseDeal(o: JSONObject): Deal {
    val h = o.optJSONObject("handover")
    val sd = o.optJSONObject("smartDeal")
    val sg = sd?.optJSONObject("signing")
    return Deal(
        id = o.optString("id"),
        bookingId = o.optString("bookingId"),
        handover = DealHandover(
            pickup = parseHandoverSide(h?.optJSONObject("pickup")),
            returned = parseHandoverSide(h?.optJSONObject("return"))
        ),
        smartDeal = SmartDeal(
            stage = sd?.optString("stage").orEmpty().ifBlank { "idle" },
            documentType = sd?.optString("documentType").orEmpty().ifBlank { "passport" },
            pages = stringList(sd?.optJSONArray("pages")),
            match = sd?.optString("match").orEmpty().ifBlank { "none" },
            packWithoutMatch = sd?.optBoolean("packWithoutMatch") ?: false,
            ocrConfigured = sd?.optJSONObject("ocr")?.optBoolean("configured") ?: false,
            error = sd?.optString("error").orEmpty(),
            signing = SmartDealSigning(
                method = sg?.optString("method").orEmpty().ifBlank { "none" },
                tenantSigned = sg?.optBoolean("tenantSigned") ?: false,
                landlordSigned = sg?.optBoolean("landlordSigned") ?: false,
                paperScans = stringList(sg?.optJSONArray("paperScans"))
            )
        ),
        signChallengePhone = o.optJSONObject("signChallenge")?.optString("issuedTo").orEmpty()
    )
}


fun parseLandlordTemplate(o: JSONObject): LandlordDocTemplate = LandlordDocTemplate(
    id = o.optString("id"),
    ownerId = o.optString("ownerId"),
    filename = o.optString("filename"),
    extractedText = o.optString("extractedText"),
    placeholders = stringList(o.optJSONArray("placeholders")),
    createdAt = o.optString("createdAt"),
    bytes = if (o.has("bytes") && !o.isNull("bytes")) o.optInt("bytes") else 0
)

/**
 * Unread counts are keyed by user id. A non-numeric count becomes 0.
 */
private fun parseConversation(o: JSONObject): Conversation {
    val unread = mutableMapOf<String, Int>()
    val u = o.optJSONObject("unreadByUser")
    if (u != null) {
        val keys = u.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            unread[k] = u.optInt(k)
        }
    }
    return Conversation(
        id = o.getString("id"),
        listingId = o.nullableString("listingId"),
        bookingId = o.nullableString("bookingId"),
        participants = stringList(o.optJSONArray("participantIds")),
        lastMessage = o.optString("lastMessage"),
        lastTime = o.optString("lastTime"),
        unreadByUser = unread,
        supportChat = o.optBoolean("support")
    )
}

private fun parseMessage(o: JSONObject): ChatMessage = ChatMessage(
    id = o.optString("id"),
    conversationId = o.optString("conversationId"),
    fromId = o.optString("fromId"),
    text = o.optString("text"),
    time = o.optString("time"),
    system = o.optBoolean("system"),
    photoUrl = o.optString("photoUrl")
)

private fun parseNotice(o: JSONObject): Notice = Notice(
    id = o.optString("id"),
    userId = o.optString("userId"),
    title = o.optString("title"),
    text = o.optString("text"),
    href = o.nullableString("href"),
    read = o.optBoolean("read"),
    type = o.optString("type").ifBlank { "system" },
    time = o.optString("time")
)

private fun parseReview(o: JSONObject): Review {
    val r = o.optJSONObject("reply")
    return Review(
        id = o.optString("id"),
        authorId = o.optString("authorId"),
        listingId = o.nullableString("listingId"),
        bookingId = o.nullableString("bookingId"),
        rating = o.optInt("rating"),
        text = o.optString("text"),
        createdAt = o.optString("date"),
        kind = o.optString("kind").ifBlank { "listing" },
        targetUserId = o.nullableString("targetUserId"),
        reply = r?.let { ReviewReply(it.optString("authorId"), it.optString("text"), it.optString("date")) }
    )
}

private fun parseTicket(o: JSONObject): Ticket = Ticket(
    id = o.optString("id"),
    userId = o.optString("userId"),
    topic = o.optString("topic"),
    category = o.optString("category"),
    text = o.optString("text"),
    status = o.optString("status").ifBlank { "open" },
    priority = o.optString("priority").ifBlank { "medium" },
    createdAt = o.optString("createdAt"),
    replies = o.optJSONArray("replies").mapObjects(::parseTicketReply)
)

private fun parseTicketReply(o: JSONObject): TicketReply = TicketReply(
    id = o.optString("id"),
    authorId = o.optString("authorId"),
    text = o.optString("text"),
    createdAt = o.optString("createdAt")
)

/**
 * The snake_case keys win, with camelCase as the fallback. createdAt is only read from
 * "created_at".
 */
private fun parseDealDocument(o: JSONObject): DealDocument = DealDocument(
    id = o.optString("document_id").ifBlank { o.optString("id") },
    dealId = o.optString("deal_id").ifBlank { o.optString("dealId") },
    title = o.optString("title"),
    status = o.optString("status"),
    createdAt = o.optString("created_at"),
    body = o.optString("body")
)

private fun parseDoc(o: JSONObject): DocItem = DocItem(
    id = o.optString("id"),
    title = o.optString("title"),
    type = o.optString("type"),
    status = o.optString("status"),
    date = o.optString("date"),
    bookingId = o.nullableString("bookingId"),
    userIds = stringList(o.optJSONArray("userIds"))
)

private fun parsePurchase(o: JSONObject): Purchase = Purchase(
    id = o.optString("id"),
    userId = o.nullableString("userId"),
    title = o.optString("title"),
    amount = o.optInt("amount"),
    date = o.optString("date"),
    type = o.optString("type").ifBlank { "feed" }
)


private fun parseSpecs(a: JSONArray?): List<Spec> = a.mapObjects { s ->
    Spec(s.optString("label"), s.optString("value"))
}

/**
 * A key whose value is not an array maps to an empty list, not to a missing entry.
 */
private fun parseStringListMap(o: JSONObject?): Map<String, List<String>> {
    if (o == null) return emptyMap()
    val m = mutableMapOf<String, List<String>>()
    val keys = o.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        m[k] = stringList(o.optJSONArray(k))
    }
    return m
}

/**
 * Matching ignores case, and any unknown value becomes None.
 */
fun parseKyc(raw: String): KycStatus = when (raw.lowercase()) {
    "verified" -> KycStatus.Verified
    "pending" -> KycStatus.Pending
    "rejected" -> KycStatus.Rejected
    else -> KycStatus.None
}

/**
 * Both "confirmed" and "documents" map to Documents, and wire() writes "confirmed", so "documents"
 * does not survive a round trip. Unknown values become Requested.
 */
fun parseBookingStatus(raw: String): BookingStatus = when (raw.lowercase()) {
    "requested" -> BookingStatus.Requested
    "confirmed", "documents" -> BookingStatus.Documents
    "signed" -> BookingStatus.Signed
    "active" -> BookingStatus.Active
    "unreturned" -> BookingStatus.Unreturned
    "completed" -> BookingStatus.Completed
    "cancelled" -> BookingStatus.Cancelled
    "rejected" -> BookingStatus.Rejected
    "expired" -> BookingStatus.Expired
    "noshow" -> BookingStatus.Noshow
    else -> BookingStatus.Requested
}

fun KycStatus.wire(): String = when (this) {
    KycStatus.None -> "none"
    KycStatus.Pending -> "pending"
    KycStatus.Verified -> "verified"
    KycStatus.Rejected -> "rejected"
}

/**
 * This must stay the inverse of parseBookingStatus for every value except "documents".
 */
fun BookingStatus.wire(): String = when (this) {
    BookingStatus.Requested -> "requested"
    BookingStatus.Documents -> "confirmed"
    BookingStatus.Signed -> "signed"
    BookingStatus.Active -> "active"
    BookingStatus.Unreturned -> "unreturned"
    BookingStatus.Completed -> "completed"
    BookingStatus.Cancelled -> "cancelled"
    BookingStatus.Rejected -> "rejected"
    BookingStatus.Expired -> "expired"
    BookingStatus.Noshow -> "noshow"
}

/**
 * A null array gives an empty list. Entries that are not JSON objects are skipped without notice.
 * Exceptions thrown by parse are not caught, so one bad entry fails the whole snapshot.
 */
private fun <T> JSONArray?.mapObjects(parse: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return buildList {
        for (i in 0 until length()) {
            val o = optJSONObject(i) ?: continue
            add(parse(o))
        }
    }
}

/**
 * Absent, JSON null and blank values all become null, so callers never see an empty id here.
 */
private fun JSONObject.nullableString(key: String): String? =
    when {
        !has(key) || isNull(key) -> null
        else -> optString(key).takeIf { it.isNotBlank() }
    }

/**
 * Every element is added as text, so the list length always matches the array length.
 */
private fun stringList(a: JSONArray?): List<String> = buildList {
    if (a == null) return@buildList
    for (i in 0 until a.length()) add(a.optString(i))
}
