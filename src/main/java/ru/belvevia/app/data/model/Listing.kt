package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Listing DTO. Snake_case JSON keys are mapped via @SerialName.
 */
@Serializable
data class Listing(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val city: String = "",
    val type: String = "",
    @SerialName("type_label") val typeLabel: String = "",
    @SerialName("price_night") val priceNight: Int = 0,
    @SerialName("price_now") val priceNow: Int = 0,
    val discount: Int = 0,
    val rating: Double = 0.0,
    val reviews: Int = 0,
    @SerialName("guests_max") val guestsMax: Int = 1,
    val bedrooms: Int = 0,
    val beds: Int = 0,
    val bathrooms: Int = 0,
    val area: Int? = null,
    val metro: String? = null,
    @SerialName("instant_book") val instantBook: Boolean = false,
    val cover: String? = null,
    val host: String = "",
)
