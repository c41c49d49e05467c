/*
 * Groups pickup and return handover sides, each defaulting to a new HandoverSide.
 */
package com.fenvolia.app.data

data class DealHandover(
    val pickup: HandoverSide = HandoverSide(),
    val returning: HandoverSide = HandoverSide()
)
