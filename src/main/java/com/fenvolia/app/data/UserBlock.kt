/*
 * Records one directed block between two users, given by their ids.
 */
package com.fenvolia.app.data

data class UserBlock(
    val blockerId: String,
    val blockedId: String,
)
