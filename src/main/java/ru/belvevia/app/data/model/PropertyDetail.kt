/*
 * Models one property's full listing as decoded from JSON by kotlinx.serialization, with
 * snake_case wire keys mapped to camelCase fields through SerialName and host and review data
 * nested as their own serializable types.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key absent from the JSON decodes to that default instead of
 * failing; guestsMax and minNights default to 1, maxNights to 0, and metro, area and cover stay
 * null.
 */
@Serializable
data class PropertyDetail(
    val slug: String = "",
    val title: String = "",
    val city: String = "",
    val address: String = "",
    val metro: String? = null,
    val description: String = "",
    @SerialName("price_night") val priceNight: Int = 0,
    @SerialName("price_now") val priceNow: Int = 0,
    val discount: Int = 0,
    @SerialName("cleaning_fee") val cleaningFee: Int = 0,
    val rating: Double = 0.0,
    val reviews: Int = 0,
    @SerialName("guests_max") val guestsMax: Int = 1,
    val bedrooms: Int = 0,
    val beds: Int = 0,
    val bathrooms: Int = 0,
    val area: Int? = null,
    @SerialName("instant_book") val instantBook: Boolean = false,
    val amenities: List<String> = emptyList(),
    val images: List<String> = emptyList(),
    val cover: String? = null,
    @SerialName("busy_dates") val busyDates: List<String> = emptyList(),
    @SerialName("min_nights") val minNights: Int = 1,
    @SerialName("max_nights") val maxNights: Int = 0,
    @SerialName("cancellation_policy") val cancellationPolicy: String = "",
    val host: HostInfo = HostInfo(),
    @SerialName("review_items") val reviewItems: List<ReviewItem> = emptyList(),
    @SerialName("bookings_n") val bookingsN: Int = 0
)
