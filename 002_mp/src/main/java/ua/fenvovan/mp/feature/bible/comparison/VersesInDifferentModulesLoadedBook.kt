/*
 * Bundles a book's number, abbreviation and title with its chapter contents and a verse selection,
 * forming one entry of VersesInDifferentModulesItem.loadedBooks.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection

data class VersesInDifferentModulesLoadedBook(
    val bookNumber: Int,
    val bookAbbreviation: String,
    val bookTitle: String,
    val chapterContents: List<BibleChapterContent>,
    val verseSelection: BibleVerseSelection
)
