package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

// Response models

@Serializable
data class SendResponse(
    val ok: Boolean = false,
    val message: ChatMessageDto? = null,
)
