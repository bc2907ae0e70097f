/*
 * Holds the built-in chord for each action, classifies incoming chords, and upgrades a saved
 * shortcut map to the current settings version. Chords are upper-case key names, with modifiers
 * joined to the key by "-", for example "CTRL-ALT-LEFT". The function that classifies navigation
 * chords reads the last "-" token as the key. migrate takes the saved version number and applies
 * only the addedChords versions above it.
 */
package ua.fenvovan.mp.domain.shortcut

/**
 * Built-in keyboard-shortcut defaults. When adding a new [FrequentAction], also add its default here.
 */
object FrequentActionDefaults {
    /**
     * Shared by the default map and isVolumeChord, so a volume chord stored through either path
     * matches the same strings.
     */
    const val VOLUME_DOWN = "VOLUME_DOWN"
    const val VOLUME_UP = "VOLUME_UP"

    /**
     * Each chord string here appears under only one action, so a reverse lookup by chord finds a
     * single owner. The chords added for version 2 are already present here, so a fresh map needs
     * no migration.
     */
    val map: Map<FrequentAction, List<String>> = mapOf(
        FrequentAction.BIBLE_POSITION_KEYBOARD_ENTRY to listOf("CTRL-G"),
        FrequentAction.SCREEN_FORWARD to listOf(VOLUME_DOWN),
        FrequentAction.SCREEN_BACK to listOf(VOLUME_UP),
        FrequentAction.NEXT_VERSE to listOf("CTRL-DOWN", "DOWN"),
        FrequentAction.PREVIOUS_VERSE to listOf("CTRL-UP", "UP"),
        FrequentAction.NEXT_PAGE to listOf("FN-DOWN", "PAGE_DOWN"),
        FrequentAction.PREVIOUS_PAGE to listOf("FN-UP", "PAGE_UP"),
        FrequentAction.NEXT_CHAPTER to listOf("CTRL-RIGHT", "CTRL-PAGE_DOWN"),
        FrequentAction.PREVIOUS_CHAPTER to listOf("CTRL-LEFT", "CTRL-PAGE_UP"),
        FrequentAction.NEXT_BOOK to listOf("CTRL-ALT-RIGHT"),
        FrequentAction.PREVIOUS_BOOK to listOf("CTRL-ALT-LEFT"),
        FrequentAction.NAVIGATE_FORWARD to listOf("ALT-RIGHT"),
        FrequentAction.NAVIGATE_BACKWARD to listOf("ALT-LEFT"),
        FrequentAction.BIBLE_WINDOW_CONTROL_BUTTON_ACTION to listOf("CTRL-GRAVE"),
        FrequentAction.ADD_BIBLE_WINDOW to listOf("CTRL-B"),
        FrequentAction.CLOSE_BIBLE_WINDOW to listOf("CTRL-SHIFT-B"),
        FrequentAction.TOGGLE_SYNCHRONIZE_WINDOWS to listOf("CTRL-EQUALS"),
        FrequentAction.ADD_NOTES_WINDOW to listOf("CTRL-N"),
        FrequentAction.CLOSE_NOTES_WINDOW to listOf("CTRL-SHIFT-N"),
        FrequentAction.ADD_DICTIONARY_WINDOW to listOf("CTRL-D"),
        FrequentAction.CLOSE_DICTIONARY_WINDOW to listOf("CTRL-SHIFT-D"),
        FrequentAction.ADD_COMMENTARY_WINDOW to listOf("CTRL-T"),
        FrequentAction.CLOSE_COMMENTARY_WINDOW to listOf("CTRL-SHIFT-T"),
        FrequentAction.TOGGLE_OPEN_DICTIONARY_TOPIC_IN_BALLOON to listOf("CTRL-ALT-D"),
        FrequentAction.TOGGLE_OPEN_LEXICON_TOPIC_IN_BALLOON to listOf("CTRL-ALT-L"),
        FrequentAction.TOGGLE_OPEN_COMMENTARIES_IN_BALLOON to listOf("CTRL-ALT-C"),
        FrequentAction.TOGGLE_OPEN_FOOTNOTES_IN_BALLOON to listOf("CTRL-ALT-F"),
        FrequentAction.OPEN_MAIN_MENU to listOf("MENU", "CMD-M"),
        FrequentAction.OPEN_BIBLE_WINDOW_MENU to listOf("CMD-V"),
        FrequentAction.OPEN_SCALE_SUBMENU to listOf("CMD-S"),
        FrequentAction.OPEN_THEME_SUBMENU to listOf("CMD-T"),
        FrequentAction.OPEN_SCREEN_SUBMENU to listOf("CMD-D"),
        FrequentAction.OPEN_SETTINGS to listOf("CMD-I"),
        FrequentAction.OPEN_SEARCH_WINDOW to listOf("CTRL-F", "CTRL-S", "SEARCH"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_1 to listOf("ALT-1"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_2 to listOf("ALT-2"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_3 to listOf("ALT-3"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_4 to listOf("ALT-4"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_5 to listOf("ALT-5"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_6 to listOf("ALT-6"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_7 to listOf("ALT-7"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_8 to listOf("ALT-8"),
        FrequentAction.ACTIVATE_BIBLE_WINDOW_9 to listOf("ALT-9"),
        FrequentAction.CLOSE_WINDOW to listOf("ESCAPE"),
    )

    /** Keys that move the caret. */
    private val caretNavigationKeys = setOf("UP", "DOWN", "LEFT", "RIGHT", "MOVE_HOME", "MOVE_END")

    /**
     * True when [chord] ends in a caret-navigation key and has no FN modifier.
     */
    fun isPlainNavigationChord(chord: String): Boolean {
        // The chord is split into tokens, so an FN token anywhere excludes it: "FN-DOWN" returns
        // false even though its last key is DOWN.
        if (chord.split("-").contains("FN")) return false
        // For a chord with no "-", such as "DOWN", the whole string is the key. "CTRL-UP" yields
        // "UP" and returns true.
        return chord.substringAfterLast("-") in caretNavigationKeys
    }

    /**
     * Defaults added per settings version, each granted to an action only when nothing else currently
     * owns the chord.
     */
    private val addedChords = mapOf(
        2 to mapOf(
            FrequentAction.NEXT_VERSE to listOf("DOWN"),
            FrequentAction.PREVIOUS_VERSE to listOf("UP"),
            FrequentAction.NEXT_CHAPTER to listOf("CTRL-PAGE_DOWN"),
            FrequentAction.PREVIOUS_CHAPTER to listOf("CTRL-PAGE_UP"),
        ),
    )
    /**
     * Must be at least the highest version key in addedChords, or migrate would still apply those
     * chords for a saved version equal to this value.
     */
    const val CURRENT_VERSION = 2

    /**
     * Carry an installed [shortcuts] map from [savedVersion] to [CURRENT_VERSION]: each newer addedChords
     * entry is granted to its action only when the chord is owned by nothing in the installed set.
     */
    fun migrate(shortcuts: Map<FrequentAction, List<String>>, savedVersion: Int): Map<FrequentAction, List<String>> {
        // The work is done on a copy, so the caller's map is not modified.
        val result = shortcuts.toMutableMap()
        // Ownership is checked against result, which already includes chords granted earlier in
        // the same pass. If the saved version is 1 and the user has bound "DOWN" to NEXT_PAGE,
        // NEXT_VERSE does not get DOWN. An action that already holds a chord is not given it
        // twice. A saved version of 2 or more changes nothing.
        addedChords.filterKeys { it > savedVersion }.values.forEach { additions ->
            additions.forEach { (action, chords) ->
                chords.forEach { chord ->
                    if (result.values.none { chord in it }) result[action] = (result[action] ?: emptyList()) + chord
                }
            }
        }
        // An action that was missing from the input can appear here with a new one-chord list.
        return result
    }

    /**
     * True for the volume-key chords.
     */
    fun isVolumeChord(chord: String): Boolean = chord == VOLUME_DOWN || chord == VOLUME_UP
}
