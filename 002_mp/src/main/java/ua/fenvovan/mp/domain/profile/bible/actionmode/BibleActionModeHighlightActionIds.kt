/*
 * Defines string ids for highlight-mode actions; both default lists contain only ERASE_TOGGLE,
 * leaving HIGHLIGHT_COLOR out.
 */
package ua.fenvovan.mp.domain.profile.bible.actionmode

object BibleActionModeHighlightActionIds {
    const val ERASE_TOGGLE = "erase_toggle"
    const val HIGHLIGHT_COLOR = "highlight_color"

    val DEFAULT_ITEM_IDS: List<String> = listOf(
        ERASE_TOGGLE,
    )

    val DEFAULT_SELECTED_ITEM_IDS: List<String> = DEFAULT_ITEM_IDS
}
