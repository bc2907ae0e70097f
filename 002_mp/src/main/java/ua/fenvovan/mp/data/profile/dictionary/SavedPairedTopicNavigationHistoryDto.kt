package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory

/**
 * A missing current_index decodes to -1 and missing items to an empty list, so partial JSON still
 * loads.
 */
@Serializable
data class SavedPairedTopicNavigationHistoryDto(
    @SerialName("current_index")
    val currentIndex: Int = -1,
    val items: List<DictionaryTopicPairHistoryItemDto> = emptyList(),
) {
    fun toDomain(): SavedPairedTopicNavigationHistory {
        return SavedPairedTopicNavigationHistory(
            currentIndex = currentIndex,
            items = items.map { item ->
                item.toDomain()
            },
        )
    }

    companion object {
        fun from(domain: SavedPairedTopicNavigationHistory): SavedPairedTopicNavigationHistoryDto {
            return SavedPairedTopicNavigationHistoryDto(
                currentIndex = domain.currentIndex,
                items = domain.items.map { item ->
                    DictionaryTopicPairHistoryItemDto.from(item)
                },
            )
        }
    }
}
