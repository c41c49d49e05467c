/*
 * A message in a conversation; system defaults to false and photoUrl to empty.
 */
package com.fenvolia.app.data

data class ChatMessage(
    val id: String,
    val conversationId: String,
    val fromId: String,
    val text: String,
    val time: String,
    val system: Boolean = false,
    val photoUrl: String = "",
)
