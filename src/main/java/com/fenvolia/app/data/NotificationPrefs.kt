package com.fenvolia.app.data

/**
 * Per-channel notification switches for email and push across message, booking and deal events,
 * all off by default.
 */
data class NotificationPrefs(
    val emailMessage: Boolean = false,
    val emailBooking: Boolean = false,
    val emailDeal: Boolean = false,
    val pushMessage: Boolean = false,
    val pushBooking: Boolean = false,
    val pushDeal: Boolean = false,
)
