/*
 * Defines the string ids for dictionary window control buttons and builds the default button
 * arrangement from them.
 */
package ua.fenvovan.mp.domain.profile.dictionary

object DictionaryWindowControlButtonIds {
    const val NAVIGATE_BACK = "navigate_back"
    const val NAVIGATE_FORWARD = "navigate_forward"
    const val MAXIMIZE_WINDOW = "maximize_window"
    const val STRONG_NUMBER_USAGE = "strong_number_usage"
    const val FAVORITE = "favorite"
    const val FIND_IN_TEXT = "find_in_text"
    const val SEARCH_IN_ARTICLES = "html_search"
    const val TTS = "tts"
    const val START_PAGE = "start_page"
    const val SWITCH_MODE = "switch"

    /**
     * This order is the default button order; SWITCH_MODE is declared above but is not in this
     * list.
     */
    val DEFAULT_ITEM_IDS: List<String> = listOf(
        FAVORITE,
        NAVIGATE_BACK,
        NAVIGATE_FORWARD,
        START_PAGE,
        STRONG_NUMBER_USAGE,
        FIND_IN_TEXT,
        SEARCH_IN_ARTICLES,
        TTS,
        MAXIMIZE_WINDOW,
    )

    /**
     * Both lists refer to the same list, so every default button starts selected.
     */
    val DEFAULT_SELECTED_ITEM_IDS: List<String> = DEFAULT_ITEM_IDS

    fun defaultArrangement(): DictionaryWindowControlButtonArrangement {
        return DictionaryWindowControlButtonArrangement(
            itemIds = DEFAULT_ITEM_IDS,
            selectedItemIds = DEFAULT_SELECTED_ITEM_IDS,
        )
    }
}
