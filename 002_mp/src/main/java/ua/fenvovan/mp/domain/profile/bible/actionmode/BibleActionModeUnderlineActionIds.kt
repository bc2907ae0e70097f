/*
 * Defines string ids for underline-mode actions; both default lists hold only ERASE_TOGGLE, whose
 * value equals the highlight object's ERASE_TOGGLE.
 */
package ua.fenvovan.mp.domain.profile.bible.actionmode

object BibleActionModeUnderlineActionIds {
    const val ERASE_TOGGLE = "erase_toggle"
    const val UNDERLINE_TYPE = "underline_type"
    const val UNDERLINE_COLOR = "underline_color"

    val DEFAULT_ITEM_IDS: List<String> = listOf(
        ERASE_TOGGLE,
    )

    val DEFAULT_SELECTED_ITEM_IDS: List<String> = DEFAULT_ITEM_IDS
}
