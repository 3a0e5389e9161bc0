/*
 * Serializable notification record with a default for every field, so absent JSON keys still
 * decode; the key is_read maps to isRead.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationItem(
    val id: Int = 0,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val url: String = "",
    @SerialName("is_read") val isRead: Boolean = false,
    val at: Long = 0,
)
