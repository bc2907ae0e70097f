package ua.fenvovan.mp.domain.bookabbreviation

/**
 * Global book abbreviation set. One set = one language tag + per-book display abbreviations.
 */
data class BookAbbreviationSet(
    val name: String,
    val description: String = "",
    /** Target language. Empty string means universal (applies to every module). */
    val language: String = "",
    /** Book number → display abbreviation. */
    val abbreviationByBookNumber: Map<Int, String> = emptyMap(),
) {
    /**
     * A blank or whitespace-only language matches every module, even one with a null language. A
     * non-blank language never matches a null module language.
     */
    fun matchesLanguage(moduleLanguage: String?): Boolean =
        language.isBlank() || language == moduleLanguage

    fun abbreviationFor(moduleLanguage: String?, bookNumber: Int): String? {
        if (!matchesLanguage(moduleLanguage)) return null
        // A blank entry counts as missing, so the next active set, or the module short name, is
        // used instead.
        return abbreviationByBookNumber[bookNumber]?.takeIf { it.isNotBlank() }
    }

    companion object {
        /**
         * Resolves the display abbreviation for a book, walking the active sets in
         * priority order (first match wins). Falls back to
         * `moduleShortName` when no active set has a non-empty entry.
         */
        fun resolveDisplayAbbreviation(
            moduleLanguage: String?,
            bookNumber: Int,
            moduleShortName: String,
            activeSets: List<BookAbbreviationSet>,
        ): String {
            for (set in activeSets) {
                // The order of activeSets is the priority order. The first set with a non-blank
                // entry for this book wins.
                val override = set.abbreviationFor(moduleLanguage, bookNumber)
                if (override != null) return override
            }
            return moduleShortName
        }

        /**
         * Combines a base `bookNumber → moduleShortName` map with the active abbreviation sets,
         * applying each set's per-book overrides. Returns the input map unchanged when
         * `activeSets` is empty (fast path).
         */
        fun overlayMap(
            languageForBook: (bookNumber: Int) -> String?,
            bookAbbreviationByNumber: Map<Int, String>,
            activeSets: List<BookAbbreviationSet>,
        ): Map<Int, String> {
            // The same map instance is returned here, not a copy.
            if (activeSets.isEmpty()) return bookAbbreviationByNumber
            // Keys are kept as they are. A book that a set covers but that is absent from the base
            // map is not added.
            return bookAbbreviationByNumber.mapValues { (bookNumber, moduleShortName) ->
                resolveDisplayAbbreviation(
                    moduleLanguage = languageForBook(bookNumber),
                    bookNumber = bookNumber,
                    moduleShortName = moduleShortName,
                    activeSets = activeSets,
                )
            }
        }
    }
}
