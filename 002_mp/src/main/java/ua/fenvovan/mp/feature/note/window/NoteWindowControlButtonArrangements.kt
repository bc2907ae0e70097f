/*
 * Cleans up a stored note-window control-button arrangement before it is used. normalized runs a
 * fixed pipeline: legacy "expand" ids become "maximize_window", "show_countdown" is added to
 * selections that still match an old default set, and the result is converted to the shared
 * WindowControlButtonArrangement, normalized against the note defaults and converted back.
 * orderedSelectedItemIds builds on normalized to return the selected ids in item order.
 */
package ua.fenvovan.mp.feature.note.window

import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonIds

object NoteWindowControlButtonArrangements {

    /** Defaults installed before `show_countdown` existed (still stored without countdown). */
    private val preCountdownDefaultSelectedIds: Set<String> = setOf(
        "maximize_window",
        "previous",
        "next",
        "find_in_text",
        "show_search",
    )

    /**
     * Migration runs before countdown promotion, so a stored "expand" selection already reads as
     * "maximize_window" when it is compared with the old default sets.
     */
    fun normalized(arrangement: NoteWindowControlButtonArrangement): NoteWindowControlButtonArrangement =
        arrangement
            .migrateLegacyExpandIds()
            .promoteCountdownWhenStillOnPreCountdownDefaults()
            .toWindowControlButtonArrangement()
            .normalizedForWindowControlButtons(
                NoteWindowControlButtonIds.DEFAULT_ITEM_IDS,
                NoteWindowControlButtonIds.DEFAULT_SELECTED_ITEM_IDS,
            )
            .toNoteWindowControlButtonArrangement()

    fun orderedSelectedItemIds(arrangement: NoteWindowControlButtonArrangement): List<String> {
        val normalizedArrangement = normalized(arrangement)
        val selectedIds = normalizedArrangement.selectedItemIds.toSet()
        // Order comes from itemIds, not selectedItemIds: if the normalized items are [next,
        // previous, show_search] and the selected ids are [show_search, next], the result is
        // [next, show_search].
        return normalizedArrangement.itemIds.filter(selectedIds::contains)
    }

    internal fun toNoteWindowControlButtonArrangement(arrangement: WindowControlButtonArrangement): NoteWindowControlButtonArrangement =
        NoteWindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    internal fun toWindowControlButtonArrangement(arrangement: NoteWindowControlButtonArrangement): WindowControlButtonArrangement =
        WindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    private fun NoteWindowControlButtonArrangement.migrateLegacyExpandIds(): NoteWindowControlButtonArrangement =
        copy(
            itemIds = itemIds.migrate(),
            selectedItemIds = selectedItemIds.migrate(),
        )

    private fun NoteWindowControlButtonArrangement.promoteCountdownWhenStillOnPreCountdownDefaults():
        NoteWindowControlButtonArrangement {
        if ("show_countdown" in selectedItemIds) return this
        val selected = selectedItemIds.toSet()
        // Three old default sets count: all five ids, the five without find_in_text, or just
        // maximize_window, previous and next. Comparison is by set, so order does not matter.
        val isLegacyDefaults =
            selected == preCountdownDefaultSelectedIds ||
                selected == preCountdownDefaultSelectedIds - "find_in_text" ||
                selected == setOf("maximize_window", "previous", "next")
        if (!isLegacyDefaults) return this
        // Only selectedItemIds changes, with the countdown appended at its end, and itemIds is
        // left as it is here.
        return copy(selectedItemIds = selectedItemIds + "show_countdown")
    }

    private fun NoteWindowControlButtonArrangement.toWindowControlButtonArrangement(): WindowControlButtonArrangement =
        toWindowControlButtonArrangement(this)

    private fun WindowControlButtonArrangement.toNoteWindowControlButtonArrangement(): NoteWindowControlButtonArrangement =
        toNoteWindowControlButtonArrangement(this)

    /**
     * distinct drops the duplicate that appears when a list held both "expand" and
     * "maximize_window", keeping the first position.
     */
    private fun List<String>.migrate(): List<String> =
        map { id ->
            if (id == "expand") {
                "maximize_window"
            } else {
                id
            }
        }.distinct()
}
