/*
 * Holds a private lambda that yields null for any item passed in.
 */
package com.fenvolia.app.ui

private val ListingContentType: (Any) -> Nothing? = { null }
