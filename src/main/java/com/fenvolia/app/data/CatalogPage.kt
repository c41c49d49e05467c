/*
 * One catalog page with its total count and a source tag that defaults to "client".
 */
package com.fenvolia.app.data

data class CatalogPage(val listings: List<Listing>, val total: Int, val source: String = "client")
