/*
 * Host profile payload; each absent field decodes to an empty string, false or null.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class HostInfo(
    val username: String = "",
    val joined: Int? = null,
    val verified: Boolean = false,
    val bio: String = "",
)
