/*
 * A district of a city with its latitude and longitude.
 */
package com.fenvolia.app.data

data class CityPlace(
    val city: String,
    val district: String,
    val lat: Double,
    val lng: Double
)
