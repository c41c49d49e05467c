/*
 * Links a deal to its booking, with handover and smart-deal state defaulted.
 */
package com.fenvolia.app.data

data class Deal(
    val id: String,
    val bookingId: String,
    val handover: DealHandover = DealHandover(),
    val smartDeal: SmartDeal = SmartDeal(),
    val signIssuedTo: String = ""
)
