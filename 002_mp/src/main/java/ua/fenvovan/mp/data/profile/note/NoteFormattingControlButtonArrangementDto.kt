package ua.fenvovan.mp.data.profile.note

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds

/**
 * When decoded data lacks "item_ids" or "selected_item_ids", kotlinx.serialization fills that list
 * from the defaults below instead of failing.
 */
@Serializable
data class NoteFormattingControlButtonArrangementDto(
    @SerialName("item_ids")
    val itemIds: List<String> = NoteFormattingControlButtonIds.DEFAULT_ITEM_IDS,
    @SerialName("selected_item_ids")
    val selectedItemIds: List<String> = NoteFormattingControlButtonIds.DEFAULT_SELECTED_ITEM_IDS
) {

    fun toDomain(): NoteFormattingControlButtonArrangement {
        return NoteFormattingControlButtonArrangement(
            itemIds = itemIds,
            selectedItemIds = selectedItemIds
        )
    }

    companion object {

        fun from(domain: NoteFormattingControlButtonArrangement): NoteFormattingControlButtonArrangementDto {
            return NoteFormattingControlButtonArrangementDto(
                itemIds = domain.itemIds,
                selectedItemIds = domain.selectedItemIds
            )
        }
    }
}
