/*
 * Enumerates the book set presets, each tied to a storage string that fromStorageKey maps back to
 * its constant.
 */
package ua.fenvovan.mp.domain.bookset

/**
 * Book set presets. Each preset is identified by its `storageKey`.
 */
enum class BookSetPreset(
    val storageKey: String,
) {
    INDIVIDUAL("individual"),
    CURRENT_BOOK("current_book"),
    ENTIRE_BIBLE("entire_bible"),
    OLD_TESTAMENT("old_testament"),
    NEW_TESTAMENT("new_testament"),
    PENTATEUCH("pentateuch"),
    HISTORICAL_BOOKS("historical_books"),
    POETIC_BOOKS("poetic_books"),
    PROPHETS("prophets"),
    MAJOR_PROPHETS("major_prophets"),
    MINOR_PROPHETS("minor_prophets"),
    GOSPELS("gospels"),
    ACTS("acts"),
    EPISTLES("epistles"),
    EPISTLES_BY_PAUL("epistles_by_paul"),
    GENERAL_EPISTLES("general_epistles"),
    REVELATION("revelation"),
    ;

    /**
     * True for exactly three constants; every narrower group such as GOSPELS returns false.
     */
    val isMajorSection: Boolean
        get() = this == ENTIRE_BIBLE || this == OLD_TESTAMENT || this == NEW_TESTAMENT

    companion object {
        /**
         * Scans entries with an exact, case-sensitive match, so "gospels" gives GOSPELS while
         * "Gospels" or an unknown key gives null.
         */
        fun fromStorageKey(key: String): BookSetPreset? = entries.firstOrNull { it.storageKey == key }
    }
}
