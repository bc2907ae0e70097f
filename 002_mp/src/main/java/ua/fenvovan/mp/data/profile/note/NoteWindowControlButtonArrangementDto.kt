/*
 * Converts a note window's control button arrangement between its serialized form and the domain
 * model, copying both ID lists across unchanged in each direction.
 */
package ua.fenvovan.mp.data.profile.note

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds

@Serializable
data class NoteWindowControlButtonArrangementDto(
    @SerialName("item_ids")
    val itemIds: List<String> = NoteWindowControlButtonIds.DEFAULT_ITEM_IDS,
    @SerialName("selected_item_ids")
    val selectedItemIds: List<String> = NoteWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
) {
    fun toDomain(): NoteWindowControlButtonArrangement =
        NoteWindowControlButtonArrangement(
            itemIds = itemIds,
            selectedItemIds = selectedItemIds,
        )

    companion object {
        fun from(domain: NoteWindowControlButtonArrangement): NoteWindowControlButtonArrangementDto =
            NoteWindowControlButtonArrangementDto(
                itemIds = domain.itemIds,
                selectedItemIds = domain.selectedItemIds,
            )
    }
}
