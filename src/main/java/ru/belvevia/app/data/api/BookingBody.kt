/*
 * JSON body for createBooking, where the snake_case property names are the wire keys.
 */
package ru.belvevia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class BookingBody(
    val check_in: String,
    val check_out: String,
    val guests: Int,
    val guest_name: String = "",
    val guest_phone: String = "",
    val comment: String = "",
    val promo: String = "",
)
