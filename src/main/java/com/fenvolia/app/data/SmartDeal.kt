/*
 * Immutable smart-deal state whose defaults describe an idle passport flow with no pages, no match
 * and default signing.
 */
package com.fenvolia.app.data

data class SmartDeal(
  val stage: String = "idle",
  val documentType: String = "passport",
  val pages: List<String> = emptyList(),
  val match: String = "none",
  val packWithoutMatch: Boolean = false,
  val ocrConfigured: Boolean = false,
  val error: String = "",
  val signing: SmartDealSigning = SmartDealSigning(),
)
