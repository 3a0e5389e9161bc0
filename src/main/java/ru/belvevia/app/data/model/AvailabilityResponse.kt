/*
 * Holds one decoded JSON reply of status flags and whole-number counts and amounts, some read from
 * snake_case keys.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key missing from the JSON decodes as false or zero instead of
 * failing.
 */
@Serializable
data class AvailabilityResponse(
    val ok: Boolean = false,
    val available: Boolean = false,
    val held: Boolean = false,
    val conflict: Boolean = false,
    val nights: Int = 0,
    @SerialName("price_night") val priceNight: Int = 0,
    val base: Int = 0,
    @SerialName("cleaning_fee") val cleaningFee: Int = 0,
    val total: Int = 0
)
