/*
 * Defines the string ids of the note formatting buttons and builds the default arrangement from
 * them. Arrangements hold these plain strings, so any stored or compared value must match the
 * literals exactly.
 */
package ua.fenvovan.mp.domain.profile.note

object NoteFormattingControlButtonIds {
    const val MENU = "menu"
    const val BOLD = "bold"
    const val ITALIC = "italic"
    const val UNDERLINE = "underline"
    const val STRIKETHROUGH = "strikethrough"
    const val FONT = "font"
    const val BACKGROUND = "background"
    const val SUPERSCRIPT = "superscript"
    const val SUBSCRIPT = "subscript"
    const val BULLET = "bullet"
    const val NUMBER = "number"
    const val ALIGN_LEFT = "align_left"
    const val ALIGN_RIGHT = "align_right"
    const val ALIGN_CENTER = "align_center"
    const val CLEAR_FORMATTING = "clear_formatting"

    /**
     * All 14 buttons in their default order; MENU is defined above but is not in this list.
     */
    val DEFAULT_ITEM_IDS: List<String> = listOf(
        BOLD,
        ITALIC,
        UNDERLINE,
        STRIKETHROUGH,
        FONT,
        BACKGROUND,
        SUPERSCRIPT,
        SUBSCRIPT,
        BULLET,
        NUMBER,
        ALIGN_LEFT,
        ALIGN_RIGHT,
        ALIGN_CENTER,
        CLEAR_FORMATTING,
    )

    /**
     * Eleven of the 14 ids, skipping STRIKETHROUGH, SUPERSCRIPT and SUBSCRIPT, in the same
     * relative order as DEFAULT_ITEM_IDS.
     */
    val DEFAULT_SELECTED_ITEM_IDS: List<String> = listOf(
        BOLD,
        ITALIC,
        UNDERLINE,
        FONT,
        BACKGROUND,
        BULLET,
        NUMBER,
        ALIGN_LEFT,
        ALIGN_RIGHT,
        ALIGN_CENTER,
        CLEAR_FORMATTING,
    )

    /**
     * Each call builds a new arrangement, but it reuses the same two list instances.
     */
    fun defaultArrangement(): NoteFormattingControlButtonArrangement =
        NoteFormattingControlButtonArrangement(
            itemIds = DEFAULT_ITEM_IDS,
            selectedItemIds = DEFAULT_SELECTED_ITEM_IDS,
        )
}
