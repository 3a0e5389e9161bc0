/*
 * Decodes a listings reply; absent fields default to false, zero and an empty item list.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ListingsResponse(
    val ok: Boolean = false,
    val count: Int = 0,
    val items: List<Listing> = emptyList(),
)
