/*
 * Status-change reply; JSON key status_label fills statusLabel, and absent fields default to false
 * or empty strings.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatusChangeResponse(
    val ok: Boolean = false,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val error: String = "",
)
