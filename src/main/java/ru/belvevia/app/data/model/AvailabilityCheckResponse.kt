/*
 * Models the decoded JSON reply to an availability check: status flags, a night count and integer
 * price components.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent JSON keys decode as false or zero instead of failing.
 */
@Serializable
data class AvailabilityCheckResponse(
    val ok: Boolean = false,
    val available: Boolean = false,
    val held: Boolean = false,
    val conflict: Boolean = false,
    val nights: Int = 0,
    @SerialName("price_night") val priceNight: Int = 0,
    val base: Int = 0,
    @SerialName("long_stay_active") val longStayActive: Boolean = false,
    @SerialName("long_stay_discount") val longStayDiscount: Int = 0,
    @SerialName("cleaning_fee") val cleaningFee: Int = 0,
    val total: Int = 0,
)
