/*
 * Immutable signing state that defaults to no method, neither party signed and no paper scans.
 */
package com.fenvolia.app.data

data class SmartDealSigning(
  val method: String = "none",
  val tenantSigned: Boolean = false,
  val landlordSigned: Boolean = false,
  val paperScans: List<String> = emptyList(),
)
