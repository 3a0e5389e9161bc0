/*
 * Decodes a notifications reply with kotlinx.serialization; any field absent from the input falls
 * back to its default, and the key last_id maps to lastId.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(
    val ok: Boolean = false,
    val items: List<NotificationItem> = emptyList(),
    val unread: Int = 0,
    @SerialName("last_id") val lastId: Int = 0
)
