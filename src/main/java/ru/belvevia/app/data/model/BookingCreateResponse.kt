/*
 * A serializable record of a booking result: success flag, identifiers, status, total, nights and
 * an error message.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, leaving ok false and error
 * empty.
 */
@Serializable
data class BookingCreateResponse(
    val ok: Boolean = false,
    val id: Int = 0,
    val code: String = "",
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val total: Int = 0,
    val nights: Int = 0,
    val error: String = ""
)
