package ua.fenvovan.mp.domain.style

/**
 * Groups Bible books into logical categories for coloring decisions.
 *
 * Mapping (inclusive ranges):
 * ```
 * Pentateuch:                10-50
 * Historical Books:          60-190
 * Poetic Books:              220-260
 * Major Prophets:            290-340
 * Minor Prophets:            350-460
 * Gospels:                   470-500
 * Acts:                      510
 * Epistles by Paul:          520-650
 * General Epistles:          660-720
 * Revelation:                730
 * ```
 */
enum class BibleBookGroup(val storageKey: String) {
    /**
     * fromStorageKey matches these strings exactly, so changing one makes keys stored earlier
     * resolve to null.
     */
    PENTATEUCH("pentateuch"),
    HISTORICAL_BOOKS("historical_books"),
    POETIC_BOOKS("poetic_books"),
    MAJOR_PROPHETS("major_prophets"),
    MINOR_PROPHETS("minor_prophets"),
    GOSPELS("gospels"),
    ACTS("acts"),
    EPISTLES_BY_PAUL("epistles_by_paul"),
    GENERAL_EPISTLES("general_epistles"),
    REVELATION("revelation"),
    NON_CANONICAL("non_canonical"),
    ;

    companion object {
        /**
         * Matches the stored string exactly; any other key yields null.
         */
        fun fromStorageKey(key: String): BibleBookGroup? =
            entries.firstOrNull { it.storageKey == key }

        /**
         * Maps a FenvoVan book number to its logical group.
         *
         * @param bookNumber FenvoVan book number
         * @return corresponding [BibleBookGroup], or [NON_CANONICAL]
         *   if the book number doesn't fall into any known category
         */
        fun fromBookNumber(bookNumber: Int): BibleBookGroup? = when (bookNumber) {
            in 10..50 -> PENTATEUCH
            in 60..190 -> HISTORICAL_BOOKS
            in 220..260 -> POETIC_BOOKS
            in 290..340 -> MAJOR_PROPHETS
            in 350..460 -> MINOR_PROPHETS
            in 470..500 -> GOSPELS
            // Acts and Revelation are single numbers, not ranges; numbers in the gaps, such as 200
            // or 270, fall to NON_CANONICAL.
            510 -> ACTS
            in 520..650 -> EPISTLES_BY_PAUL
            in 660..720 -> GENERAL_EPISTLES
            730 -> REVELATION
            else -> NON_CANONICAL
        }
    }
}
