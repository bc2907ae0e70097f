/*
 * Serializable books appearance settings; every property defaults to null, so a missing key
 * decodes to null rather than failing.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BooksAppearanceDto(
    @SerialName("book_group_colors_enabled") val bookGroupColorsEnabled: Boolean? = null,
    val coloring: String? = null,
    val groups: Map<String, BookGroupColorsDto>? = null,
)
