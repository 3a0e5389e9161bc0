/*
 * Decodes a favorites reply; a missing ok becomes false and missing items an empty list.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val ok: Boolean = false,
    val items: List<FavoriteItem> = emptyList(),
)
