/*
 * Converts a serialized custom book set to and from the domain CustomBookSet, keeping book numbers
 * positive, unique and ascending both ways.
 */
package ua.fenvovan.mp.data.profile.bookset

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bookset.CustomBookSet

@Serializable
data class CustomBookSetDto(
    val id: String = "",
    val name: String = "",
    @SerialName("book_numbers")
    val bookNumbers: List<Int> = emptyList(),
) {
    /**
     * Returns null if id or name is blank after trimming; book_numbers [3, 0, 3, 1] become [1, 3].
     */
    fun toDomain(): CustomBookSet? {
        val normalizedId = id.trim()
        val normalizedName = name.trim()
        if (normalizedId.isEmpty() || normalizedName.isEmpty()) {
            return null
        }
        return CustomBookSet(
            id = normalizedId,
            name = normalizedName,
            bookNumbers = bookNumbers.filter { it > 0 }.distinct().sorted(),
        )
    }

    companion object {
        /**
         * Book numbers are cleaned again here, but id and name are not trimmed.
         */
        fun from(domain: CustomBookSet): CustomBookSetDto = CustomBookSetDto(
            id = domain.id,
            name = domain.name,
            bookNumbers = domain.bookNumbers.filter { it > 0 }.distinct().sorted(),
        )
    }
}
