/*
 * Summarizes one chat thread: linked listing or booking, participants, last message, per-user
 * unread counts and a support flag.
 */
package com.fenvolia.app.data

/**
 * listingTitle queries FenvoliaStore on every read, so it is null without listingId or a loaded
 * listing.
 */
data class Conversation(
    val id: String,
    val listingId: String?,
    val bookingId: String?,
    val participantIds: List<String>,
    val lastMessage: String,
    val lastTime: String,
    val unreadByUser: Map<String, Int> = emptyMap(),
    val support: Boolean = false
) {
    /** Название юнита переписки, если он загружен. */
    val listingTitle: String? get() = listingId?.let { FenvoliaStore.listing(it)?.title }
}
