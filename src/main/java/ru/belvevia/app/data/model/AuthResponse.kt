/*
 * Decoded authentication reply; any field missing from the input keeps its default, false or
 * empty.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The firstName property is read from and written to the key first_name.
 */
@Serializable
data class AuthResponse(
    val ok: Boolean = false,
    val token: String = "",
    val username: String = "",
    @SerialName("first_name") val firstName: String = "",
    val error: String = "",
)
