package com.fenvolia.app.data

/**
 * Слепок данных контура для синхронизации; [revision] — номер ревизии слепка.
 */
data class ContourSnapshot(
    val revision: Int,
    val users: List<User>,
    val listings: List<Listing>,
    val bookings: List<Booking>,
    val conversations: List<Conversation>,
    val messages: List<ChatMessage>,
    val notices: List<Notice>,
    val reviews: List<Review> = emptyList(),
    val tickets: List<Ticket> = emptyList(),
    val documents: List<DocItem> = emptyList(),
    val dealDocuments: List<DealDocument> = emptyList(),
    val purchases: List<Purchase> = emptyList(),
    val deals: List<Deal> = emptyList(),
    val favoritesByUser: Map<String, List<String>> = emptyMap(),
    val blockedUsers: List<String> = emptyList(),
    val userBlocks: List<UserBlock> = emptyList(),
    val cityWatches: List<CityWatch> = emptyList(),
    // Шаблоны документов от арендодателей.
    val landlordTemplates: List<LandlordDocTemplate> = emptyList(),
)
