/*
 * Groups one module's metadata with its loaded books and screen sections; the book fields come
 * from the first loaded book, while chapterContents joins the chapters of every book in list
 * order.
 */
package ua.fenvovan.mp.feature.bible.comparison

import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent

data class VersesInDifferentModulesItem(
    val abbreviation: String,
    val description: String,
    val language: String,
    val loadedBooks: List<VersesInDifferentModulesLoadedBook>,
    val screenSections: List<VersesInDifferentModulesScreenSection>
) {
    /**
     * When loadedBooks is empty, this falls back to 0 and the two string fields below fall back to
     * empty strings.
     */
    val bookNumber: Int
        get() = loadedBooks.firstOrNull()?.bookNumber ?: 0

    val bookAbbreviation: String
        get() = loadedBooks.firstOrNull()?.bookAbbreviation.orEmpty()

    val bookTitle: String
        get() = loadedBooks.firstOrNull()?.bookTitle.orEmpty()

    val chapterContents: List<BibleChapterContent>
        get() = loadedBooks.flatMap { loadedBook -> loadedBook.chapterContents }
}
