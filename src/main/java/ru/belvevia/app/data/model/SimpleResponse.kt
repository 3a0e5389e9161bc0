/*
 * Reply holding an ok flag and optional fav; missing fields take defaults.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(
    val ok: Boolean = false,
    val fav: Boolean? = null,
)
