package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonIds

/**
 * Stored representation of [BibleWindowControlButtonArrangement].
 */
@Serializable
data class BibleWindowControlButtonArrangementDto(
    @SerialName("item_ids")
    val itemIds: List<String> = BibleWindowControlButtonIds.DEFAULT_ITEM_IDS,
    @SerialName("selected_item_ids")
    val selectedItemIds: List<String> = BibleWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
    @SerialName("word_lookup_action_text_button_max_standard_widths")
    val wordLookupActionTextButtonMaxStandardWidths: Int = 3,
    @SerialName("show_selected_main_menu_items")
    val showSelectedMainMenuItems: Boolean = true,
    @SerialName("selected_main_menu_items_at_the_beginning")
    val selectedMainMenuItemsAtBeginning: Boolean = false,
) {
    /**
     * The width is clamped to 1..9 when loading, so a stored 0 becomes 1, 12 becomes 9, and 3
     * stays 3. Both id lists are passed through unchanged.
     */
    fun toDomain(): BibleWindowControlButtonArrangement {
        return BibleWindowControlButtonArrangement(
            itemIds = itemIds,
            selectedItemIds = selectedItemIds,
            wordLookupActionTextButtonMaxStandardWidths = wordLookupActionTextButtonMaxStandardWidths
                .coerceIn(1, 9),
            showSelectedMainMenuItems = showSelectedMainMenuItems,
            selectedMainMenuItemsAtBeginning = selectedMainMenuItemsAtBeginning,
        )
    }

    companion object {
        /**
         * The width written out comes from the domain's
         * normalizedWordLookupActionTextButtonMaxStandardWidths() rather than its raw field. The
         * other four values are copied across as they are.
         */
        fun from(domain: BibleWindowControlButtonArrangement): BibleWindowControlButtonArrangementDto {
            return BibleWindowControlButtonArrangementDto(
                itemIds = domain.itemIds,
                selectedItemIds = domain.selectedItemIds,
                wordLookupActionTextButtonMaxStandardWidths = domain.normalizedWordLookupActionTextButtonMaxStandardWidths(),
                showSelectedMainMenuItems = domain.showSelectedMainMenuItems,
                selectedMainMenuItemsAtBeginning = domain.selectedMainMenuItemsAtBeginning,
            )
        }
    }
}
