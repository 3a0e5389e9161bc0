package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Карточка для избранного */
@Serializable
data class FavoriteItem(
    val id: Int = 0,
    val slug: String = "",
    val title: String = "",
    val city: String = "",
    @SerialName("type_label") val typeLabel: String = "",
    @SerialName("price_night") val priceNight: Int = 0,
    @SerialName("price_now")   val priceNow: Int = 0,
    val discount: Int = 0,
    val rating: Double = 0.0,
    val reviews: Int = 0,
    @SerialName("guests_max") val guestsMax: Int = 1,
    val cover: String? = null,
    @SerialName("instant_book") val instantBook: Boolean = false,
)
