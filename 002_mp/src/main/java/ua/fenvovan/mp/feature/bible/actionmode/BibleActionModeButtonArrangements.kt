/*
 * Normalizes, reads and edits the per-submode button arrangements of the Bible action mode. Each
 * operation converts the submode's stored Bible arrangement to the generic
 * WindowControlButtonArrangement. It then calls a generic helper with that submode's default item
 * ids and default selected ids, and converts the result back. Only normalizedForSubmode and its
 * callers rewrite legacy note ids before the generic step. Edited arrangements are written back
 * through withArrangementForSubmode.
 */
package ua.fenvovan.mp.feature.bible.actionmode

import ua.fenvovan.mp.common.ui.control.WindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements as ActionModeButtonArrangements

object BibleActionModeButtonArrangements {
    /**
     * Runs normalizedForSubmode on the four stored arrangements, each with its own submode's
     * defaults; any other fields of the container are kept by copy.
     */
    fun normalized(arrangements: ActionModeButtonArrangements): ActionModeButtonArrangements =
        arrangements.copy(
            selectVerses =
                normalizedForSubmode(arrangements.selectVerses, BibleActionModeSubmode.SELECT),
            highlight =
                normalizedForSubmode(arrangements.highlight, BibleActionModeSubmode.HIGHLIGHT),
            underline =
                normalizedForSubmode(arrangements.underline, BibleActionModeSubmode.UNDERLINE),
            tts =
                normalizedForSubmode(arrangements.tts, BibleActionModeSubmode.TTS),
        )

    /**
     * The legacy id migration runs first, so the generic normalization works on current ids only.
     * The result is rebuilt from DEFAULT by toBibleWindowControlButtonArrangement.
     */
    fun normalizedForSubmode(
        arrangement: BibleWindowControlButtonArrangement,
        submode: BibleActionModeSubmode,
    ): BibleWindowControlButtonArrangement =
        migrateLegacySelectActionIds(arrangement)
            .toWindowControlButtonArrangement()
            .normalizedForWindowControlButtons(
                defaultItemIds = submode.defaultItemIds(),
                defaultSelectedItemIds = submode.defaultSelectedItemIds(),
            )
            .toBibleWindowControlButtonArrangement()

    /**
     * Reads the stored arrangement and normalizes it, including legacy id migration. It then
     * passes the same defaults again to the generic orderedSelectedItemIds, which needs them
     * together with the arrangement.
     */
    fun orderedSelectedItemIds(
        arrangements: ActionModeButtonArrangements,
        submode: BibleActionModeSubmode,
    ): List<String> =
        arrangements.arrangementFor(submode)
            .let { normalizedForSubmode(it, submode) }
            .toWindowControlButtonArrangement()
            .orderedSelectedItemIds(
                defaultItemIds = submode.defaultItemIds(),
                defaultSelectedItemIds = submode.defaultSelectedItemIds(),
            )

    /**
     * Edits the stored arrangement as it is, with no call to normalizedForSubmode, and writes the
     * result back for the same submode.
     */
    fun withButtonSelection(
        arrangements: ActionModeButtonArrangements,
        submode: BibleActionModeSubmode,
        itemId: String,
        selected: Boolean,
    ): ActionModeButtonArrangements =
        withArrangementForSubmode(
            arrangements = arrangements,
            submode = submode,
            arrangement = arrangements.arrangementFor(submode)
                .toWindowControlButtonArrangement()
                .withWindowControlButtonSelection(
                    itemId = itemId,
                    selected = selected,
                    defaultItemIds = submode.defaultItemIds(),
                    defaultSelectedItemIds = submode.defaultSelectedItemIds(),
                )
                .toBibleWindowControlButtonArrangement(),
        )

    /**
     * The direction value is passed unchanged to the generic move helper along with the submode's
     * defaults; the moved arrangement is stored back for that submode.
     */
    fun withButtonMoved(
        arrangements: ActionModeButtonArrangements,
        submode: BibleActionModeSubmode,
        itemId: String,
        direction: Int,
    ): ActionModeButtonArrangements =
        withArrangementForSubmode(
            arrangements = arrangements,
            submode = submode,
            arrangement = arrangements.arrangementFor(submode)
                .toWindowControlButtonArrangement()
                .withWindowControlButtonMoved(
                    itemId = itemId,
                    direction = direction,
                    defaultItemIds = submode.defaultItemIds(),
                    defaultSelectedItemIds = submode.defaultSelectedItemIds(),
                )
                .toBibleWindowControlButtonArrangement(),
        )

    /**
     * Replaces only the field that belongs to the given submode and leaves the other fields as
     * they were.
     */
    fun withArrangementForSubmode(
        arrangements: ActionModeButtonArrangements,
        submode: BibleActionModeSubmode,
        arrangement: BibleWindowControlButtonArrangement,
    ): ActionModeButtonArrangements =
        when (submode) {
            BibleActionModeSubmode.SELECT -> arrangements.copy(selectVerses = arrangement)
            BibleActionModeSubmode.HIGHLIGHT -> arrangements.copy(highlight = arrangement)
            BibleActionModeSubmode.UNDERLINE -> arrangements.copy(underline = arrangement)
            BibleActionModeSubmode.TTS -> arrangements.copy(tts = arrangement)
            // These two submodes have no stored arrangement field here, so the input is returned
            // unchanged and any edit made for them is dropped.
            BibleActionModeSubmode.ERASE, BibleActionModeSubmode.REMARK -> arrangements
        }

    internal fun toWindowControlButtonArrangement(
        arrangement: BibleWindowControlButtonArrangement,
    ): WindowControlButtonArrangement =
        WindowControlButtonArrangement(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    /**
     * Starts from DEFAULT, so every field other than the two id lists takes DEFAULT's value, not
     * the value from the arrangement that was first converted.
     */
    internal fun toBibleWindowControlButtonArrangement(
        arrangement: WindowControlButtonArrangement,
    ): BibleWindowControlButtonArrangement =
        BibleWindowControlButtonArrangement.DEFAULT.copy(
            itemIds = arrangement.itemIds,
            selectedItemIds = arrangement.selectedItemIds,
        )

    private fun migrateLegacySelectActionIds(
        arrangement: BibleWindowControlButtonArrangement,
    ): BibleWindowControlButtonArrangement {
        // Legacy "add to notes" ids are replaced by the current one, duplicates dropped
        fun List<String>.migrate(): List<String> =
            map { itemId ->
                when (itemId) {
                    "add_verse_to_notes",
                    "add_selection_to_notes",
                    -> "add_selection_to_note"

                    else -> itemId
                }
            }.distinct()

        // The two lists are migrated one at a time, and distinct keeps the first occurrence. For
        // example, ["add_verse_to_notes", "x", "add_selection_to_notes"] becomes
        // ["add_selection_to_note", "x"].
        return arrangement.copy(
            itemIds = arrangement.itemIds.migrate(),
            selectedItemIds = arrangement.selectedItemIds.migrate(),
        )
    }

    /**
     * This private extension wrapper and the one below let the call chains read left to right.
     * Each delegates to the internal function of the same name, which takes the value as an
     * explicit parameter.
     */
    private fun BibleWindowControlButtonArrangement.toWindowControlButtonArrangement():
        WindowControlButtonArrangement =
        toWindowControlButtonArrangement(this)

    private fun WindowControlButtonArrangement.toBibleWindowControlButtonArrangement():
        BibleWindowControlButtonArrangement =
        toBibleWindowControlButtonArrangement(this)
}
