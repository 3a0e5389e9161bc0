/*
 * Decodes one review with kotlinx.serialization; any field absent from the input defaults to empty
 * text or zero.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewItem(
    val author: String = "",
    val rating: Int = 0,
    val text: String = "",
    val reply: String = "",
    val at: Long = 0L
)
