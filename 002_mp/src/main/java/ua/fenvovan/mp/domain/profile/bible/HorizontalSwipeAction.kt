/*
 * Lists the actions a horizontal swipe can trigger, with lenient parsing from stored text.
 */
package ua.fenvovan.mp.domain.profile.bible

enum class HorizontalSwipeAction {

    NONE,

    NEXT_VERSE,
    PREVIOUS_VERSE,
    NEXT_CHAPTER,
    BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER,
    NEXT_BOOK,
    PREVIOUS_BOOK,
    NAVIGATE_BACK,
    NAVIGATE_FORWARD,
    NAVIGATION_HISTORY;

    companion object {

        /**
         * Null, blank or unknown text gives NONE; matching trims and ignores case, so " next_verse
         * " gives NEXT_VERSE.
         */
        fun safeValueOf(raw: String?) =
            if (raw.isNullOrBlank()) NONE
            else entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } ?: NONE
    }
}
