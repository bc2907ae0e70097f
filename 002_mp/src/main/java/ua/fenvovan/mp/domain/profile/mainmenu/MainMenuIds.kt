/*
 * Defines the string ids for main menu groups and items, the default top-level items and group
 * order, and the mapping between item ids and control button ids. An item id becomes a button id
 * by adding a prefix, and itemIdFromControlButtonId strips it again, so both directions depend on
 * the same prefix constant. isControlButtonId is built on that reverse mapping, so all three
 * functions agree on what counts as a control button id.
 */
package ua.fenvovan.mp.domain.profile.mainmenu

object MainMenuIds {
    /**
     * Every control button id starts with this prefix, and the reverse mapping rejects any id that
     * lacks it.
     */
    const val CONTROL_BUTTON_ID_PREFIX = "main_menu:"

    const val GROUP_WORKSPACE = "workspace"
    const val GROUP_APPEARANCE = "appearance"
    const val GROUP_STUDY = "study"
    const val GROUP_TOOLS = "tools"

    const val DASHBOARD = "dashboard"
    const val NEW_BIBLE_WINDOW = "new_bible_window"
    const val NEW_COMMENTARY_WINDOW = "new_commentary_window"
    const val NEW_DICTIONARY_WINDOW = "new_dictionary_window"
    const val NEW_LEXICON_WINDOW = "new_lexicon_window"
    const val CONTENT_SCALE = "content_scale"
    const val FEATURES = "features"
    const val WINDOW_ARRANGEMENT = "window_arrangement"
    /**
     * This is a set rather than a const because a collection cannot be a compile-time constant; it
     * is kept separate from WINDOW_ARRANGEMENT.
     */
    val LEGACY_WINDOW_ARRANGEMENT_IDS: Set<String> = setOf("adaptive_layout", "freeform_layout")
    const val PORTRAIT_ORIENTATION = "portrait_orientation"
    const val LANDSCAPE_ORIENTATION = "landscape_orientation"
    const val APPEARANCE_STYLE = "appearance_style"
    const val NIGHT_MODE = "night_mode"

    const val BIBLE_SEARCH = "bible_search"
    const val COMMENTARY_SEARCH = "commentary_search"
    const val NOTES_SEARCH = "notes_search"
    const val DICTIONARY_TOPIC_LOOKUP = "dictionary_topic_lookup"
    const val DICTIONARY_SEARCH = "dictionary_search"
    const val ANNOTATIONS = "annotations"
    const val READING_PLACES = "reading_places"
    const val READING_PLANS = "reading_plans"
    const val MEMORIZE = "memorize"
    const val RANDOM_VERSE = "random_verse"
    const val WORD_USAGE_STATISTICS = "word_usage_statistics"
    const val SUBHEADINGS = "subheadings"
    const val NOTES = "notes"
    const val REMARKS = "remarks"

    const val PROFILES = "profiles"
    const val MODULES = "modules"
    const val IMPORT = "import"
    const val EXPORT = "export"
    const val BOOK_ABBREVIATIONS = "book_abbreviations"
    const val SETTINGS = "settings"
    const val TROUBLESHOOT = "troubleshoot"
    const val CLOUD_LOGIN = "cloud_login"

    const val HELP = "help"
    const val TIP_ON_LONG_TOUCH = "tip_on_long_touch"
    const val EXIT = "exit"

    /**
     * Only eight of the item ids above appear here, held in a list so their order is kept.
     */
    val DEFAULT_MAIN_ITEM_IDS: List<String> = listOf(
        DASHBOARD,
        NEW_BIBLE_WINDOW,
        NOTES,
        CONTENT_SCALE,
        ANNOTATIONS,
        REMARKS,
        NIGHT_MODE,
        TIP_ON_LONG_TOUCH,
    )

    /**
     * All four groups appear here, in an order that differs from their declaration order above.
     */
    val DEFAULT_GROUP_IDS: List<String> = listOf(
        GROUP_WORKSPACE,
        GROUP_STUDY,
        GROUP_APPEARANCE,
        GROUP_TOOLS,
    )

    /**
     * For example, "notes" becomes "main_menu:notes"; the item id is not checked against the ids
     * above or for emptiness.
     */
    fun controlButtonId(itemId: String): String = CONTROL_BUTTON_ID_PREFIX + itemId

    // Returns null unless the id carries the prefix followed by a non-empty item id.
    fun itemIdFromControlButtonId(buttonId: String): String? {
        if (!buttonId.startsWith(CONTROL_BUTTON_ID_PREFIX)) return null
        // removePrefix strips only the leading copy, so "main_menu:main_menu:x" yields
        // "main_menu:x", while a bare "main_menu:" yields null through ifEmpty.
        return buttonId.removePrefix(CONTROL_BUTTON_ID_PREFIX).ifEmpty { null }
    }

    /**
     * True for any prefixed id with a non-empty remainder, even when that remainder is not one of
     * the ids above.
     */
    fun isControlButtonId(buttonId: String): Boolean = itemIdFromControlButtonId(buttonId) != null
}
