package ua.fenvovan.mp.data.profile.commentary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonIds

/**
 * When a key is absent from decoded input, kotlinx.serialization falls back to the matching
 * default id list.
 */
@Serializable
data class CommentaryWindowControlButtonArrangementDto(
    @SerialName("item_ids")
    val itemIds: List<String> = CommentaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
    @SerialName("selected_item_ids")
    val selectedItemIds: List<String> = CommentaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
) {
    /**
     * Passes both lists through unchanged, with no check that selected ids appear in `itemIds`.
     */
    fun toDomain(): CommentaryWindowControlButtonArrangement = CommentaryWindowControlButtonArrangement(
        itemIds = itemIds,
        selectedItemIds = selectedItemIds,
    )

    companion object {
        fun from(domain: CommentaryWindowControlButtonArrangement): CommentaryWindowControlButtonArrangementDto =
            CommentaryWindowControlButtonArrangementDto(
                itemIds = domain.itemIds,
                selectedItemIds = domain.selectedItemIds,
            )
    }
}
