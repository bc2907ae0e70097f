/*
 * Converts saved navigation history between its stored JSON form and the domain model, turning
 * each position in the list into its counterpart in the same order while copying the index and
 * flag unchanged.
 */
package ua.fenvovan.mp.data.profile.bible.position

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.position.SavedBibleNavigationHistory

/* Serializable form of the saved Bible navigation history; maps to and from SavedBibleNavigationHistory. */
@Serializable
data class SavedBibleNavigationHistoryDto(
    @SerialName("current_index") val currentIndex: Int = -1,
    val items: List<SavedBiblePositionDto> = emptyList(),
    @SerialName("after_jump") val afterJump: Boolean = true
) {
    /**
     * Keys missing from stored JSON take the defaults above, so an empty object becomes index -1,
     * no items and afterJump true; currentIndex is passed through without being checked against
     * the size of items.
     */
    fun toDomain(): SavedBibleNavigationHistory =
        SavedBibleNavigationHistory(
            currentIndex = currentIndex,
            items = items.map { savedBiblePosition -> savedBiblePosition.toDomain() },
            afterJump = afterJump
        )

    companion object {
        fun from(domain: SavedBibleNavigationHistory): SavedBibleNavigationHistoryDto =
            SavedBibleNavigationHistoryDto(
                currentIndex = domain.currentIndex,
                items = domain.items.map { savedBiblePosition -> SavedBiblePositionDto.from(savedBiblePosition) },
                afterJump = domain.afterJump
            )
    }
}
