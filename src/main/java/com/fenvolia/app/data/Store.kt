package com.fenvolia.app.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * The prefix is followed by the first 6 hex characters of a random UUID.
 */
fun newId(prefix: String = ""): String = prefix + UUID.randomUUID().toString().replace("-", "").take(6)

fun clock(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))

fun iso(date: LocalDate): String = date.toString()

fun nightsBetween(start: String, end: String): Int =
  try {
    ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)).toInt()
  } catch (_: Exception) {
    // Unparseable dates count as one night.
    1
  }

/** Half-open day ranges: a booking may start on the day another one ends without a conflict. */
fun datesOverlap(a1: String, a2: String, b1: String, b2: String): Boolean = a1 < b2 && b1 < a2

/**
 * Calendar hold end for one booking. An Active/Unreturned booking whose endDate is today or earlier
 * is held 8 days forward from today; otherwise the hold ends at endDate.
 */
fun bookingHoldEnd(booking: Booking): String {
  val today = iso(LocalDate.now())
  val overdue =
    (booking.status == BookingStatus.Active || booking.status == BookingStatus.Unreturned) &&
      booking.endDate.isNotBlank() && booking.endDate <= today
  return if (overdue) iso(LocalDate.now().plusDays(8)) else booking.endDate
}

/**
 * The default stay runs from 12 to 16 days ahead, which is 4 nights.
 */
fun defaultStart(): String = iso(LocalDate.now().plusDays(12))

fun defaultEnd(): String = iso(LocalDate.now().plusDays(16))
