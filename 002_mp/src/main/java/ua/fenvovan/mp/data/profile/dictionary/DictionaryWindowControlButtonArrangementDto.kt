/*
 * Maps the stored form of the dictionary window's control button arrangement to and from the
 * domain model. It holds two lists of string ids under snake_case keys, and the conversions pass
 * both lists across as they are.
 */
package ua.fenvovan.mp.data.profile.dictionary

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds

@Serializable
data class DictionaryWindowControlButtonArrangementDto(
    @SerialName("item_ids")
    val itemIds: List<String> = DictionaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
    @SerialName("selected_item_ids")
    val selectedItemIds: List<String> = DictionaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS
) {
    fun toDomain() = DictionaryWindowControlButtonArrangement(
        itemIds = itemIds,
        selectedItemIds = selectedItemIds
    )

    companion object {
        fun from(domain: DictionaryWindowControlButtonArrangement) =
            DictionaryWindowControlButtonArrangementDto(
                itemIds = domain.itemIds,
                selectedItemIds = domain.selectedItemIds
            )
    }
}
