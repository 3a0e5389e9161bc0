/*
 * Decodes an ok flag and a ThreadItem list; absent keys default to false and an empty list.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ThreadsResponse(
    val ok: Boolean = false,
    val items: List<ThreadItem> = emptyList(),
)
