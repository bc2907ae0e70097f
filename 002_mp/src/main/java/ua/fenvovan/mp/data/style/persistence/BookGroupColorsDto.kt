/*
 * Serializable holder for one optional day/night foreground colour, stored under the JSON key
 * foreground_color.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BookGroupColorsDto(
    @SerialName("foreground_color")
    val foregroundColor: DayNightColorDto? = null,
)
