package ua.fenvovan.mp.domain.shortcut

/**
 * The frequently-used actions that can be bound to keyboard shortcuts. Persisted as the lowercased
 * enum name, see [persistenceKey].
 */
enum class FrequentAction {
    /**
     * Declaration order matters: when one chord is bound to several actions, findMatching returns
     * the first entry declared here.
     */
    BIBLE_POSITION_KEYBOARD_ENTRY,

    SCREEN_FORWARD,
    SCREEN_BACK,

    NEXT_VERSE,
    PREVIOUS_VERSE,
    NEXT_PAGE,
    PREVIOUS_PAGE,
    NEXT_CHAPTER,
    PREVIOUS_CHAPTER,

    NEXT_BOOK,
    PREVIOUS_BOOK,

    NAVIGATE_FORWARD,
    NAVIGATE_BACKWARD,

    BIBLE_WINDOW_CONTROL_BUTTON_ACTION,

    ADD_BIBLE_WINDOW,
    CLOSE_BIBLE_WINDOW,
    TOGGLE_SYNCHRONIZE_WINDOWS,

    ADD_NOTES_WINDOW,
    CLOSE_NOTES_WINDOW,

    ADD_DICTIONARY_WINDOW,
    CLOSE_DICTIONARY_WINDOW,

    ADD_COMMENTARY_WINDOW,
    CLOSE_COMMENTARY_WINDOW,

    TOGGLE_OPEN_DICTIONARY_TOPIC_IN_BALLOON,
    TOGGLE_OPEN_LEXICON_TOPIC_IN_BALLOON,
    TOGGLE_OPEN_COMMENTARIES_IN_BALLOON,
    TOGGLE_OPEN_FOOTNOTES_IN_BALLOON,

    OPEN_MAIN_MENU,
    OPEN_BIBLE_WINDOW_MENU,
    OPEN_SCALE_SUBMENU,
    OPEN_THEME_SUBMENU,
    OPEN_SCREEN_SUBMENU,
    OPEN_SETTINGS,
    OPEN_SEARCH_WINDOW,

    ACTIVATE_BIBLE_WINDOW_1,
    ACTIVATE_BIBLE_WINDOW_2,
    ACTIVATE_BIBLE_WINDOW_3,
    ACTIVATE_BIBLE_WINDOW_4,
    ACTIVATE_BIBLE_WINDOW_5,
    ACTIVATE_BIBLE_WINDOW_6,
    ACTIVATE_BIBLE_WINDOW_7,
    ACTIVATE_BIBLE_WINDOW_8,
    ACTIVATE_BIBLE_WINDOW_9,

    CLOSE_WINDOW,
    ;

    /**
     * Derived from the enum name, so renaming an entry changes its stored key and earlier saved
     * bindings stop resolving.
     */
    val persistenceKey: String get() = name.lowercase()

    companion object {
        // Accepts both the lowercase key and the raw enum name. An unknown key yields null rather
        // than throwing.
        fun fromPersistenceKey(key: String): FrequentAction? =
            entries.find { it.persistenceKey == key || it.name == key }
                ?: when (key) {
                    // The old submenu key maps to the bible window menu action.
                    "open_show_submenu", "OPEN_SHOW_SUBMENU" -> OPEN_BIBLE_WINDOW_MENU
                    else -> null
                }

        /**
         * Reverse lookup: the action bound to an incoming chord string, or null when unmapped.
         */
        fun findMatching(chord: String, shortcuts: Map<FrequentAction, List<String>>): FrequentAction? {
            // An empty chord never matches, even if some binding list contains an empty string.
            if (chord.isEmpty()) return null
            return entries.find { shortcuts[it]?.any { c -> c == chord } == true }
        }
    }
}
