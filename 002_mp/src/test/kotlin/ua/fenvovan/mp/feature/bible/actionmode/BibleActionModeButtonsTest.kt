/*
 * Checks the per-submode arrangement of action-mode toolbar buttons. Each operation returns a new
 * arrangement and changes only the submode it names. Normalization also replaces legacy "add to
 * notes" ids with the current one, listed once.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import kotlin.test.Test
import kotlin.test.assertEquals
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements as Arrangements
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode

/** Job 38: configure the action-mode (selection toolbar) buttons of each submode. */
class BibleActionModeButtonsTest {
    private val defaults = Arrangements.DEFAULT
    private val select = BibleActionModeSubmode.SELECT

    @Test
    fun hiddenAndMovedButtonsChangeOnlyTheirSubmodeToolbar() {
        // Returns the ids of the selected buttons, in toolbar order, for the SELECT submode.
        val shown = BibleActionModeButtonArrangements.orderedSelectedItemIds(defaults, select)
        assertEquals(listOf("verse_in_different_translations", "selection_mode", "copy"), shown.take(3))

        val hidden = BibleActionModeButtonArrangements.withButtonSelection(defaults, select, "copy", selected = false)
        // A direction of -1 moves "memorize" one place toward the start.
        val moved = BibleActionModeButtonArrangements.withButtonMoved(hidden, select, "memorize", direction = -1)
        val result = BibleActionModeButtonArrangements.orderedSelectedItemIds(moved, select)

        // After "copy" is hidden, "memorize" sits one index earlier than its place in the list
        // without "copy".
        assertEquals(shown.filterNot { it == "copy" }.indexOf("memorize") - 1, result.indexOf("memorize"))
        assertEquals(shown.size - 1, result.size)
        // The highlight submode's arrangement is left as it was and still shows only
        // "erase_toggle".
        assertEquals(defaults.highlight, moved.highlight)
        assertEquals(listOf("erase_toggle"), BibleActionModeButtonArrangements.orderedSelectedItemIds(moved, BibleActionModeSubmode.HIGHLIGHT))
    }

    @Test
    fun legacyAddToNotesIdsBecomeTheCurrentButtonOnce() {
        // The saved list mixes the legacy id "add_verse_to_notes" with the current
        // "add_selection_to_note".
        val legacy = defaults.selectVerses.copy(
            itemIds = listOf("copy", "add_verse_to_notes", "add_selection_to_note"),
            selectedItemIds = listOf("copy", "add_verse_to_notes"),
        )
        val normalized = BibleActionModeButtonArrangements.normalized(defaults.copy(selectVerses = legacy))

        // After normalization the current id appears once in itemIds and keeps the selected
        // position of the legacy id, right after "copy".
        assertEquals(1, normalized.selectVerses.itemIds.count { it == "add_selection_to_note" })
        assertEquals(listOf("copy", "add_selection_to_note"), normalized.selectVerses.selectedItemIds.take(2))
    }
}
