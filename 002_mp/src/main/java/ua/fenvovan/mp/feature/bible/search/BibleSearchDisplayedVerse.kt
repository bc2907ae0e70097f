/*
 * Carries one search hit ready for display: its reference, short book name and styled text, with
 * accessors that read the reference's own fields.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.ui.text.AnnotatedString

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * copyHtmlText falls back to the plain text of annotatedText when the caller passes none.
 */
data class BibleSearchDisplayedVerse(
    val reference: BibleReference,
    val bookShortName: String,
    val annotatedText: AnnotatedString,
    val copyHtmlText: String = annotatedText.text,
) {

    val moduleAbbreviation: String
        get() = requireNotNull(reference.moduleAbbreviation)

    val bookNumber: Int
        get() = reference.bookNumber

    val chapter: Int
        get() = reference.chapterNumber

    /**
     * Throws IllegalArgumentException when the reference has no verse number, as
     * moduleAbbreviation does when the reference has no module.
     */
    val verse: Int
        get() = requireNotNull(reference.verseNumber)

}
