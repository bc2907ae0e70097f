/*
 * Decides which cross-reference modules to show inside Bible text. It takes the abbreviations the
 * user picked, optionally adds the open Bible's own abbreviation, matches each one to an installed
 * module and keeps it only if that module's book set holds the current book. Settings are built
 * from ProfilePrefs and always normalized first, so blank or duplicate entries never reach lookup.
 */
package ua.fenvovan.mp.domain.crossreference

import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.ProfilePrefs

data class CrossReferenceInBibleTextFilter(
    val abbreviations: List<String>,
    val bookSets: Map<String, BookSetSelection> = emptyMap(),
    val autoShowingWithSameAbbreviation: Boolean = true,
    val customBookSets: List<CustomBookSet> = emptyList(),
) {
    /**
     * Trims, drops blanks and removes duplicates by exact spelling, so "TSK" and "tsk" both stay.
     */
    fun normalized(): CrossReferenceInBibleTextFilter =
        copy(
            abbreviations = abbreviations
                .map(String::trim)
                .filter(String::isNotEmpty)
                .distinct(),
            bookSets = normalizedBookSets(bookSets),
        )

    /**
     * An exact key wins, then a case-insensitive one; with no match the whole Bible is allowed,
     * which is why normalizedBookSets may drop such entries.
     */
    fun bookSetFor(abbreviation: String): BookSetSelection =
        bookSets[abbreviation]
            ?: bookSets.entries.firstOrNull { (key, _) ->
                key.equals(abbreviation, ignoreCase = true)
            }?.value
            ?: BookSetSelection.entireBible

    /**
     * Example: abbreviations ["TSK"], Bible "KJV", installed ["tsk", "KJV"] gives ["TSK", "KJV"],
     * then ["tsk", "KJV"], then only those whose book set holds the book.
     */
    fun moduleAbbreviationsFor(
        bibleModuleAbbreviation: String,
        nativeBookNumber: Int,
        installedAbbreviations: Collection<String>,
    ): List<String> =
        normalized()
            .let { filter ->
                buildList {
                    // The user's chosen modules come first, so they keep their order ahead of the
                    // Bible's own abbreviation.
                    addAll(filter.abbreviations)
                    val bibleAbbreviation = bibleModuleAbbreviation.trim()
                    if (filter.autoShowingWithSameAbbreviation && bibleAbbreviation.isNotEmpty()) {
                        // The Bible's abbreviation is added only if no chosen entry already
                        // matches it, ignoring case.
                        if (none { it.equals(bibleAbbreviation, ignoreCase = true) }) {
                            add(bibleAbbreviation)
                        }
                    }
                }.mapNotNull { abbreviation ->
                    // An exact match among installed modules wins over a case-insensitive one
                    installedAbbreviations
                        .firstOrNull { it == abbreviation }
                        ?: installedAbbreviations.firstOrNull { it.equals(abbreviation, ignoreCase = true) }
                }.distinct()
                    .filter { abbreviation ->
                        BookSetResolver.contains(
                            nativeBookNumber,
                            filter.bookSetFor(abbreviation),
                            customBookSets,
                            nativeBookNumber,
                        )
                    }
            }

    /**
     * DEFAULT has a getter, so it builds a new filter from the default prefs on every read.
     */
    companion object {
        val DEFAULT: CrossReferenceInBibleTextFilter
            get() = from(ProfilePrefs.DEFAULT)

        fun from(profilePrefs: ProfilePrefs): CrossReferenceInBibleTextFilter =
            CrossReferenceInBibleTextFilter(
                abbreviations = profilePrefs.crossReference.abbreviationsShownInBibleText,
                bookSets = profilePrefs.crossReference.bookSetsInBibleText,
                autoShowingWithSameAbbreviation = profilePrefs.crossReference.autoShowingWithSameAbbreviationInBibleText,
                customBookSets = profilePrefs.bookSets.customBookSets,
            ).normalized()

        /**
         * If two keys trim to the same text, toMap keeps the later entry.
         */
        fun normalizedBookSets(bookSets: Map<String, BookSetSelection>): Map<String, BookSetSelection> =
            bookSets.mapNotNull { (key, value) ->
                val normalizedKey = key.trim()
                val normalizedValue = value.normalized()
                // Entries that mean the whole Bible are dropped, since bookSetFor falls back to
                // the whole Bible anyway.
                if (normalizedKey.isNotEmpty() && normalizedValue != BookSetSelection.entireBible) {
                    normalizedKey to normalizedValue
                } else {
                    null
                }
            }.toMap()
    }
}
