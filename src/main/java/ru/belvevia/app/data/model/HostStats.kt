/*
 * Decodes host statistics JSON; the key revenue_month maps to revenueMonth, and each absent field
 * defaults to zero.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostStats(
    @SerialName("revenue_month") val revenueMonth: Long = 0,
    val pending: Int = 0,
    val active: Int = 0,
    val properties: Int = 0,
)
