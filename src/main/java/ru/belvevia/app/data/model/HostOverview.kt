/*
 * Bundles bookings, properties and stats with an ok flag into one serializable value.
 */
package ru.belvevia.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any key is absent.
 */
@Serializable
data class HostOverview(
    val ok: Boolean = false,
    val bookings: List<Booking> = emptyList(),
    val properties: List<HostProperty> = emptyList(),
    val stats: HostStats = HostStats()
)
