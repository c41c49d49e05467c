package com.fenvolia.app.ui

/** Default content type for booking list items: none. */
private val bookingsContentType: (Any?) -> Any? = { null }
