/*
 * Immutable ticket record that carries its TicketReply list inline.
 */
package com.fenvolia.app.data

/**
 * When omitted, priority falls back to "medium" and replies start as an empty list.
 */
data class Ticket(
    val id: String,
    val userId: String,
    val topic: String,
    val category: String,
    val text: String,
    val status: String,
    val priority: String = "medium",
    val createdAt: String,
    val replies: List<TicketReply> = emptyList(),
)
