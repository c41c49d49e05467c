/*
 * Holds one rental listing as an immutable value, covering its price, deposit, location, rating,
 * owner, terms, moderation text and availability flags, with equality and copying generated from
 * every constructor field.
 */
package com.fenvolia.app.data

/**
 * The images default can read image only because image is declared earlier, so keep that order.
 * Calling copy(image = "b.jpg") keeps the old images list, because copy defaults each field to its
 * current value.
 */
data class Listing(
    val id: String,
    val title: String,
    val category: String,
    val subcategory: String,
    val brand: String,
    val model: String,
    val pricePerDay: Double,
    val deposit: Double = 0.0,
    val currency: String = "RUB",
    val city: String,
    val district: String,
    val distanceKm: Double,
    val rating: Double,
    val reviewsCount: Int,
    val image: String,
    val ownerId: String,
    val description: String,
    val terms: List<String>,
    val unavailableDates: List<String> = emptyList(),
    val verified: Boolean = true,
    val boosted: Boolean = false,
    // Photo gallery: defaults to `image` when it is not blank.
    val images: List<String> = listOfNotNull(image.takeIf { it.isNotBlank() }),
    val lat: Double = 0.0,   // map coordinate
    val lng: Double = 0.0,
    val status: String = "active",
    val specs: List<Spec> = emptyList(),
    val available: Boolean = true,
    val views: Int = 0,
    val favoritesCount: Int = 0,
    val instantBook: Boolean = false,
    val pickupNote: String = "",
    val deliveryMethod: String = "meetup",
    val moderationNote: String = "",
    val paidPlacement: Boolean = false,
    val paidMonthlyFee: Double = 0.0
)
