/*
 * Declares a closed set of ten named preset values as an enum.
 */
package com.fenvolia.app.ui

enum class AskPreset { Cabinet, Deal, Listings, Documents, Calendar, Analytics, Messages, Admin, Support, Book }
