/*
 * Carries a decoded chat reply: a success flag, the messages, and the partner's typing and online
 * state.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys fall back to the defaults, so partnerOnline stays null when absent while
 * partnerTyping becomes false.
 */
@Serializable
data class ChatResponse(
    val ok: Boolean = false,
    val messages: List<ChatMessageDto> = emptyList(),
    @SerialName("partner_typing") val partnerTyping: Boolean = false,
    @SerialName("partner_online") val partnerOnline: Boolean? = null
)
