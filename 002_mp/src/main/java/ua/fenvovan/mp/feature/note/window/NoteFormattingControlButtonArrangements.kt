/*
 * Converts note formatting button arrangements to and from the shared window-control arrangement
 * type so they can be normalized against the note defaults. normalized strips the "menu" id,
 * converts to the shared type, normalizes with the default item and selected lists, and converts
 * back. orderedSelectedItemIds reads the selected list from that result.
 */
package ua.fenvovan.mp.feature.note.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonIds

object NoteFormattingControlButtonArrangements {
    fun defaultItemIds(): List<String> = NoteFormattingControlButtonIds.DEFAULT_ITEM_IDS

    fun defaultSelectedItemIds(): List<String> = NoteFormattingControlButtonIds.DEFAULT_SELECTED_ITEM_IDS

    /**
     * Order matters: withoutMenu runs first, so the "menu" id is never in the lists handed to
     * normalizedForWindowControlButtons.
     */
    fun normalized(arrangement: NoteFormattingControlButtonArrangement): NoteFormattingControlButtonArrangement {
        return toNoteFormattingControlButtonArrangement(
            toWindowControlButtonArrangement(withoutMenu(arrangement))
                .normalizedForWindowControlButtons(
                    defaultItemIds(),
                    defaultSelectedItemIds(),
                )
        )
    }

    fun orderedSelectedItemIds(arrangement: NoteFormattingControlButtonArrangement): List<String> =
        normalized(arrangement).selectedItemIds

    /**
     * These two converters copy itemIds and selectedItemIds field by field in the same order; the
     * configuration dialog uses them to cross between the two types.
     */
    internal fun toWindowControlButtonArrangement(arrangement: NoteFormattingControlButtonArrangement): WindowControlButtonArrangement =
        WindowControlButtonArrangement(
            arrangement.itemIds,
            arrangement.selectedItemIds,
        )

    internal fun toNoteFormattingControlButtonArrangement(arrangement: WindowControlButtonArrangement): NoteFormattingControlButtonArrangement =
        NoteFormattingControlButtonArrangement(
            arrangement.itemIds,
            arrangement.selectedItemIds,
        )

    // Removes the system menu button id from both the item list and the selected list.
    private fun withoutMenu(arrangement: NoteFormattingControlButtonArrangement): NoteFormattingControlButtonArrangement {
        val menuItemId = "menu"
        // Returns the same instance when neither list holds the id, so no copy is made in the
        // common case.
        if (menuItemId !in arrangement.itemIds && menuItemId !in arrangement.selectedItemIds) return arrangement
        // Example: itemIds [bold, menu, italic] and selectedItemIds [menu] become [bold, italic]
        // and [].
        return arrangement.copy(
            arrangement.itemIds.filterNot { it == menuItemId },
            arrangement.selectedItemIds.filterNot { it == menuItemId },
        )
    }
}
