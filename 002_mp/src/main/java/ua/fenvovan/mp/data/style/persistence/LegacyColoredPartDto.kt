/*
 * Serializable background and foreground day/night colors; each defaults to null, so decoding
 * tolerates missing fields.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

@Serializable
data class LegacyColoredPartDto(
    val backgroundColor: LegacyDayNightColorDto? = null,
    val foregroundColor: LegacyDayNightColorDto? = null,
)
