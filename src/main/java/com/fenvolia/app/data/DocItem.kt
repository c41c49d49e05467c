/*
 * Holds one document record as plain strings, optionally tied to a booking and users.
 */
package com.fenvolia.app.data

data class DocItem(
    val id: String,
    val title: String,
    val type: String,
    val status: String,
    val date: String,
    val bookingId: String? = null,
    val userIds: List<String> = emptyList()
)
