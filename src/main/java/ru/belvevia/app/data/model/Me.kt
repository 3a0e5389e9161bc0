/*
 * Defines a serializable data class for account summary data: names, email, unread, favorite and
 * pending counts, and a host flag, read from JSON keys in snake_case.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key missing from the input decodes as false, an empty string or
 * zero instead of failing; SerialName maps the snake_case keys to the camelCase properties.
 */
@Serializable
data class Me(
    val ok:           Boolean = false,
    val username:     String  = "",
    @SerialName("first_name")
    val firstName:    String  = "",
    val email:        String  = "",
    @SerialName("unread_chat")
    val unreadChat:   Int     = 0,
    @SerialName("unread_notif")
    val unreadNotif:  Int     = 0,
    val favorites:    Int     = 0,
    @SerialName("pending_host")
    val pendingHost:  Int     = 0,
    val properties:   Int     = 0,
    @SerialName("is_host")
    val isHost:       Boolean = false,
)
