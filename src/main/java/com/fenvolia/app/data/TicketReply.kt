/*
 * Immutable record of one reply held in a Ticket's replies list.
 */
package com.fenvolia.app.data

data class TicketReply(
    val id: String,
    val authorId: String,
    val text: String,
    val createdAt: String,
)
