/*
 * Holds one search hit: the verse's native reference, book short name, text and the words to
 * highlight, with getters that read through to the reference.
 */
package ua.fenvovan.mp.domain.bible.search

import ua.fenvovan.mp.domain.bible.versification.BibleReferenceNative

data class BibleSearchFoundVerse(
    val reference: BibleReferenceNative,
    val bookShortName: String,
    val verseText: String,
    val highlightedWords: List<BibleSearchHighlightedWord> = emptyList(),
    val isSpaceSeparated: Boolean = true,
) {
    /**
     * requireNotNull throws IllegalArgumentException when the reference carries no module
     * abbreviation.
     */
    val moduleAbbreviation: String get() = requireNotNull(reference.moduleAbbreviation)

    val bookNumber: Int get() = reference.bookNumber

    val chapter: Int get() = reference.chapterNumber

    val verse: Int get() = reference.verseNumber
}
