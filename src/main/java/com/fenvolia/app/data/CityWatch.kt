package com.fenvolia.app.data

/** Отслеживание поиска по городу. */
data class CityWatch(
    val id: String,
    val userId: String,
    val city: String,
    val createdAt: String = "",
    val query: String = "",
    val category: String = "all",
    val minPrice: Int? = null,
    val maxPrice: Int? = null,
    val cityScope: String = "city",
)
