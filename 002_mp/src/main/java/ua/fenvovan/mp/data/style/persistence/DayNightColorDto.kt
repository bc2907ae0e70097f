/*
 * Holds optional day and night strings; a missing key decodes to null.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

@Serializable
data class DayNightColorDto(
    val day: String? = null,
    val night: String? = null,
)
