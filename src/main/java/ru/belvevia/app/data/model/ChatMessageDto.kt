package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────
// CHAT MESSAGES
// ─────────────────────────────────────────────

@Serializable
data class ChatMessageDto(
    val id: Int = 0,
    val text: String = "",
    @SerialName("sender_id") val senderId: Int = 0,
    val time: String = "",
    val mine: Boolean = false
)
