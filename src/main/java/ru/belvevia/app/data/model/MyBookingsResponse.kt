/*
 * Bookings response split into guest and host lists, each empty when its field is absent.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MyBookingsResponse(
    val ok: Boolean = false,
    val guest: List<Booking> = emptyList(),
    val host: List<Booking> = emptyList(),
)
