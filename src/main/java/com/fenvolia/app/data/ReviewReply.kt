/*
 * Holds a reply's author, text and date, which a Review carries in its optional reply field.
 */
package com.fenvolia.app.data

data class ReviewReply(
    val authorId: String,
    val text: String,
    val date: String
)
