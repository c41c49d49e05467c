/*
 * Immutable value holding a template file's id, owner and filename, with text, placeholders,
 * createdAt and bytes defaulting to empty or zero.
 */
package com.fenvolia.app.data

data class LandlordDocTemplate(
    val id: String,
    val ownerId: String,
    val filename: String,
    val extractedText: String = "",
    val placeholders: List<String> = emptyList(),
    val createdAt: String = "",
    val bytes: Int = 0,
)
