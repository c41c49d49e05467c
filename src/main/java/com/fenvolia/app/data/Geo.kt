package com.fenvolia.app.data

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Города, для которых cityPlace знает координаты. */
private val KNOWN_CITY_LINES = listOf("moscow", "санкт-петербург", "kazan", "dubai", "istanbul")

/** Есть ли геоточка: конечные координаты в своих пределах, 0.0/0.0 — точки нет. */
fun hasGeoPin(lat: Double, lng: Double): Boolean =
    lat.isFinite() && lng.isFinite() && lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)

/** Расстояние по большому кругу в километрах. */
fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

/** Ближайший к точке город из известных. */
fun nearestCity(lat: Double, lng: Double): CityPlace? =
    KNOWN_CITY_LINES.mapNotNull { cityPlace(it) }.minByOrNull { distanceKm(lat, lng, it.lat, it.lng) }

/** Строка города, как в поле city: «Город, район»; район, равный городу, не повторяется. */
fun cityLineOf(place: CityPlace?): String =
    place?.let { listOf(it.city, it.district).filter { s -> s.isNotBlank() }.distinct().joinToString(", ") }.orEmpty()

/** Расстояние до юнита; null, если у юнита или у точки нет координат. */
fun listingDistanceKm(listing: Listing, lat: Double, lng: Double): Double? =
    if (hasGeoPin(listing.lat, listing.lng) && hasGeoPin(lat, lng)) distanceKm(lat, lng, listing.lat, listing.lng) else null

fun formatDistanceKm(km: Double): String =
    if (km < 1.0) "${(km * 1000).toInt()} м" else String.format(Locale.US, "%.1f км", km)
