/*
 * Describes one document belonging to a deal, referenced by dealId, with status.
 */
package com.fenvolia.app.data

data class DealDocument(
    val documentId: String,
    val dealId: String,
    val title: String,
    val status: String,
    val createdAt: String = "",
    val body: String = ""
)
