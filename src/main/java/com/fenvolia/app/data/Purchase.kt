/*
 * Holds one purchase as an immutable value, with type defaulting to "feed" when omitted.
 */
package com.fenvolia.app.data

data class Purchase(
    val id: String,
    val userId: String? = null,
    val title: String,
    val amount: Int,
    val date: String,
    val type: String = "feed"
)
