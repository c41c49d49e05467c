/*
 * Bundles three integer referral figures, invited, active and payout, into one immutable value.
 */
package com.fenvolia.app.data

data class ReferralStats(
    val invited: Int,
    val active: Int,
    val payout: Int
)
