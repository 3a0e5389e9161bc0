/*
 * Models one listing decoded with kotlinx.serialization, mapping snake_case JSON keys to Kotlin
 * names; every field has a default, so absent keys still decode.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An empty JSON object decodes to id 0, isActive true and cover null.
 */
@Serializable
data class HostProperty(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val city: String = "",
    @SerialName("price_night") val priceNight: Int = 0,
    val rating: Double = 0.0,
    val views: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_featured") val isFeatured: Boolean = false,
    val cover: String? = null,
    @SerialName("bookings_n") val bookingsN: Int = 0
)
