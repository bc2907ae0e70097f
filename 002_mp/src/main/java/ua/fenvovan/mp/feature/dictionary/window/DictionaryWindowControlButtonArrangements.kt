/*
 * Adapts the dictionary control-button arrangement to the shared WindowControlButtonArrangement
 * type so the shared routines can run on it with the dictionary's own default ids. Each public
 * method converts its input to the shared type, then calls the shared routine with
 * DEFAULT_ITEM_IDS and DEFAULT_SELECTED_ITEM_IDS. Only normalized converts the result back. Both
 * conversions copy itemIds and selectedItemIds field by field.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonIds

object DictionaryWindowControlButtonArrangements {
    fun normalized(arrangement: DictionaryWindowControlButtonArrangement): DictionaryWindowControlButtonArrangement =
        arrangement
            .toWindowControlButtonArrangement()
            .normalizedForWindowControlButtons(
                defaultItemIds = DictionaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
                defaultSelectedItemIds = DictionaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
            )
            .toDictionaryWindowControlButtonArrangement()

    /**
     * Unlike normalized, the shared routine's list is returned as is, with no conversion back to
     * the dictionary type.
     */
    fun orderedSelectedItemIds(arrangement: DictionaryWindowControlButtonArrangement): List<String> =
        arrangement
            .toWindowControlButtonArrangement()
            .orderedSelectedItemIds(
                defaultItemIds = DictionaryWindowControlButtonIds.DEFAULT_ITEM_IDS,
                defaultSelectedItemIds = DictionaryWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
            )

    /**
     * Internal, so other code in the module can convert without the private extensions; only the
     * two id lists are carried over.
     */
    internal fun toWindowControlButtonArrangement(
        arrangement: DictionaryWindowControlButtonArrangement,
    ): WindowControlButtonArrangement =
        WindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    /**
     * Mirror of the conversion above, copying the same two lists in the opposite direction.
     */
    internal fun toDictionaryWindowControlButtonArrangement(
        arrangement: WindowControlButtonArrangement,
    ): DictionaryWindowControlButtonArrangement =
        DictionaryWindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    /**
     * The inner call takes one argument, so it resolves to the internal object function rather
     * than to this zero-parameter extension, and does not recurse.
     */
    private fun DictionaryWindowControlButtonArrangement.toWindowControlButtonArrangement(): WindowControlButtonArrangement =
        toWindowControlButtonArrangement(this)

    /**
     * Resolves the same way as the extension above, so that the normalized chain can end with a
     * receiver-style call.
     */
    private fun WindowControlButtonArrangement.toDictionaryWindowControlButtonArrangement(): DictionaryWindowControlButtonArrangement =
        toDictionaryWindowControlButtonArrangement(this)
}
