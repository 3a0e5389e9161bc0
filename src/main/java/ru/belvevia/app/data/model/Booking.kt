/*
 * Holds one booking as a kotlinx.serialization record, with snake_case JSON keys such as check_in
 * and status_label mapped onto camelCase properties.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object that lacks a key still decodes: a missing guests
 * becomes 1 and a missing side becomes guest.
 */
@Serializable
data class Booking(
    val id: Int = 0,
    val code: String = "",
    val side: String = "guest",
    val slug: String = "",
    val title: String = "",
    val city: String = "",
    val cover: String? = null,
    @SerialName("check_in") val checkIn: String = "",
    @SerialName("check_out") val checkOut: String = "",
    val guests: Int = 1,
    val total: Int = 0,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("guest_name") val guestName: String = "",
    @SerialName("guest_phone") val guestPhone: String = "",
    val comment: String = "",
    @SerialName("host_note") val hostNote: String = "",
)
