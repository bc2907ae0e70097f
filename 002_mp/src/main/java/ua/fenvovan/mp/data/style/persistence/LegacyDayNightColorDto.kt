/*
 * Serializable pair of day and night color strings, each null when absent.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

@Serializable
data class LegacyDayNightColorDto(
    val dayColorString: String? = null,
    val nightColorString: String? = null,
)
