/*
 * Enumerates book-name coloring strategies, each with a persisted storage key, and converts stored
 * keys and legacy enum names back to strategies. fromLegacyName maps old enum names first and then
 * falls back to fromStorageKey, which maps retired keys before matching current ones; either
 * returns null when nothing matches. enablesBookGroupColors separates the strategies that use
 * per-group colors from the three SAME_* ones.
 */
package ua.fenvovan.mp.domain.style

/**
 * Strategy for coloring Bible book names.
 */
enum class BookColoringStrategy(val storageKey: String) {
    SAME_COLOR("same_color"),
    SAME_TEXT_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING("same_text_color_with_new_testament_highlighting"),
    SAME_BACKGROUND_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING(
        "same_background_color_with_new_testament_highlighting",
    ),
    FROM_MODULES_WITH_DAY_COLOR_ADJUSTMENT("from_modules_with_day_color_adjustment"),
    FROM_STYLE_FOREGROUND_ONLY("from_style_foreground_only"),
    ;

    /**
     * Returns true for the two strategies that show book group colors.
     */
    fun enablesBookGroupColors(): Boolean =
        when (this) {
            // The when lists every entry without else, so adding a strategy forces a decision here
            // at compile time.
            SAME_COLOR,
            SAME_TEXT_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING,
            SAME_BACKGROUND_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING,
            -> false
            FROM_MODULES_WITH_DAY_COLOR_ADJUSTMENT -> true
            FROM_STYLE_FOREGROUND_ONLY -> true
        }

    companion object {
        /**
         * Example: "from_style_background_only" yields FROM_STYLE_FOREGROUND_ONLY, "same_color"
         * yields SAME_COLOR and an unknown key yields null.
         */
        fun fromStorageKey(key: String): BookColoringStrategy? =
            when (key) {
                // Legacy storage keys map to the foreground-only strategy.
                "from_style_foreground_and_background" -> FROM_STYLE_FOREGROUND_ONLY
                "from_style_background_only" -> FROM_STYLE_FOREGROUND_ONLY
                else -> entries.firstOrNull { it.storageKey == key }
            }

        /**
         * Maps legacy enum names to strategies, falling back to storage keys.
         */
        fun fromLegacyName(name: String): BookColoringStrategy? =
            when (name) {
                "SAME_TEXT_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING" -> SAME_TEXT_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING
                "FROM_THEME_BACKGROUND_ONLY" -> FROM_STYLE_FOREGROUND_ONLY
                "SAME_BACKGROUND_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING" -> SAME_BACKGROUND_COLOR_WITH_NEW_TESTAMENT_HIGHLIGHTING
                "FROM_MODULES_WITH_DAY_COLOR_ADJUSTMENT" -> FROM_MODULES_WITH_DAY_COLOR_ADJUSTMENT
                "SAME_COLOR" -> SAME_COLOR
                "FROM_THEME_FOREGROUND_AND_BACKGROUND" -> FROM_STYLE_FOREGROUND_ONLY
                "FROM_THEME_FOREGROUND_ONLY" -> FROM_STYLE_FOREGROUND_ONLY
                else -> fromStorageKey(name)
            }
    }
}
