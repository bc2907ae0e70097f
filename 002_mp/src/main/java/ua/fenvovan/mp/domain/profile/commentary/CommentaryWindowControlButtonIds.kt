/*
 * Defines the string ids of the commentary window control buttons and a default arrangement in
 * which all ten buttons are listed in a fixed order and all are selected.
 */
package ua.fenvovan.mp.domain.profile.commentary

object CommentaryWindowControlButtonIds {
    const val FAVORITE: String = "favorite"
    const val FIND_IN_TEXT: String = "find_in_text"
    /**
     * The value differs from the constant's name, and arrangements hold this value, not the name.
     */
    const val SEARCH_IN_ARTICLES: String = "html_search"
    const val ALL_COMMENTS: String = "all_comments"
    const val STARTING_COMMENTS: String = "starting_comments"
    const val COVERING_COMMENTS: String = "covering_comments"
    const val CHAPTER_COMMENTS: String = "chapter_comments"
    const val SHARE: String = "share"
    const val TTS: String = "tts"
    const val MAXIMIZE_WINDOW: String = "maximize_window"

    /**
     * This order is the default button order, and it differs from the declaration order above.
     */
    val DEFAULT_ITEM_IDS: List<String> = listOf(
        FAVORITE,
        ALL_COMMENTS,
        STARTING_COMMENTS,
        COVERING_COMMENTS,
        CHAPTER_COMMENTS,
        FIND_IN_TEXT,
        SEARCH_IN_ARTICLES,
        SHARE,
        TTS,
        MAXIMIZE_WINDOW,
    )

    /**
     * This is the same list as DEFAULT_ITEM_IDS, so every button is selected by default.
     */
    val DEFAULT_SELECTED_ITEM_IDS: List<String> = DEFAULT_ITEM_IDS

    /**
     * Builds a new arrangement on each call, but all calls share the two lists.
     */
    fun defaultArrangement(): CommentaryWindowControlButtonArrangement {
        return CommentaryWindowControlButtonArrangement(
            itemIds = DEFAULT_ITEM_IDS,
            selectedItemIds = DEFAULT_SELECTED_ITEM_IDS,
        )
    }
}
