/*
 * Immutable user profile whose required fields come first and whose optional fields have defaults
 * after them.
 */
package com.fenvolia.app.data

/**
 * Omitted fields become false flags, empty strings, zero counts, "Россия" as country and a fresh
 * NotificationPrefs().
 */
data class User(
    val id: String,
    val name: String,
    val firstName: String,
    val city: String,
    val phone: String,
    val avatar: String,
    val bio: String,
    val kyc: KycStatus,
    val renterRating: Double,
    val landlordRating: Double,
    val isAdmin: Boolean = false,
    val blurb: String = "",
    val email: String = "",
    val country: String = "Россия",
    val listingsCount: Int = 0,
    val rentalsCount: Int = 0,
    val referralCode: String = "",
    val referredBy: String = "",
    val verified: Boolean = false,
    val reviewsCount: Int = 0,
    val notificationPrefs: NotificationPrefs = NotificationPrefs(),
)
