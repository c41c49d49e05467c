package com.fenvolia.app.data

/**
 * Immutable notification record; only id, userId, title and text are required, and the rest have
 * defaults.
 */
data class Notice(
    val id: String,
    val userId: String,
    val title: String,
    val text: String,
    val href: String? = null,
    val read: Boolean = false,
    val type: String = "system",
    val time: String = "",
)
