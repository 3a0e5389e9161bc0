/*
 * Holds one conversation summary decoded by kotlinx.serialization, mapping snake_case JSON keys
 * onto properties.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys still decode; only listingCover accepts null.
 */
@Serializable
data class ThreadItem(
    val id: Int = 0,
    @SerialName("listing_title") val listingTitle: String = "",
    @SerialName("listing_slug") val listingSlug: String = "",
    @SerialName("listing_cover") val listingCover: String? = null,
    val partner: String = "",
    @SerialName("last_text") val lastText: String = "",
    @SerialName("last_at") val lastAt: Long = 0,
    @SerialName("last_mine") val lastMine: Boolean = false,
    val unread: Int = 0,
)
