/*
 * Defines the string ids of the note window control buttons and builds the default arrangement
 * from the two default lists below.
 */
package ua.fenvovan.mp.domain.profile.note

object NoteWindowControlButtonIds {
    const val READ_ONLY = "read_only"
    const val OPEN = "open"
    const val MAXIMIZE_WINDOW = "maximize_window"
    const val FIRST = "first"
    const val PREVIOUS = "previous"
    const val NEXT = "next"
    const val LAST = "last"
    const val FORMAT = "format"
    const val FIND_IN_TEXT = "find_in_text"
    /**
     * The constant name differs from its string "show_search", so compare against the value, not
     * the name.
     */
    const val SEARCH_IN_NOTES = "show_search"
    const val SHARE = "share"
    const val TTS = "tts"
    const val SHOW_COUNTDOWN = "show_countdown"
    const val SPELL_CHECK = "spell_check"
    /**
     * Appears in neither default list.
     */
    const val LEGACY_EXPAND = "expand"

    /**
     * Eleven ids in their default order; READ_ONLY, OPEN, FORMAT and LEGACY_EXPAND are left out.
     */
    val DEFAULT_ITEM_IDS: List<String> = listOf(
        MAXIMIZE_WINDOW,
        FIRST,
        PREVIOUS,
        NEXT,
        LAST,
        FIND_IN_TEXT,
        SEARCH_IN_NOTES,
        SHARE,
        TTS,
        SHOW_COUNTDOWN,
        SPELL_CHECK,
    )

    /**
     * Seven of those eleven ids, leaving out FIRST, LAST, SHARE and SPELL_CHECK.
     */
    val DEFAULT_SELECTED_ITEM_IDS: List<String> = listOf(
        MAXIMIZE_WINDOW,
        PREVIOUS,
        NEXT,
        FIND_IN_TEXT,
        SEARCH_IN_NOTES,
        TTS,
        SHOW_COUNTDOWN,
    )

    /**
     * Each call builds a new arrangement, but it shares the same two list instances.
     */
    fun defaultArrangement(): NoteWindowControlButtonArrangement =
        NoteWindowControlButtonArrangement(
            itemIds = DEFAULT_ITEM_IDS,
            selectedItemIds = DEFAULT_SELECTED_ITEM_IDS,
        )
}
