/*
 * As a single object with no fields, it keeps nothing between calls, so a highlight or remark
 * passed to either apply method never appears in a later chapter load or remark listing.
 */
package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/** Markup backend that stores nothing: loads return empty markup and changes are ignored. */
object NoOpBibleMarkupRepository : BibleMarkupRepository {
    override suspend fun loadChapterMarkup(
        moduleAbbreviation: String,
        bookNumber: Int,
        chapterNumber: Int,
    ): BibleChapterMarkup = BibleChapterMarkup.EMPTY

    override suspend fun applyHighlightChanges(
        moduleAbbreviation: String,
        bookNumber: Int,
        upserts: Map<BibleWordKey, Int>,
        removals: Set<BibleWordKey>,
    ) {
    }

    override suspend fun applyRemarkChanges(
        moduleAbbreviation: String,
        bookNumber: Int,
        upserts: Map<BibleWordKey, BibleVerseRemark>,
        removals: Set<BibleWordKey>,
    ) {
    }

    /**
     * Returns an empty list whatever bookNumbers holds, null included, so no filtering ever takes
     * place.
     */
    override suspend fun listRemarks(
        moduleAbbreviation: String,
        bookNumbers: Set<Int>?,
    ): List<LocatedBibleRemark> = emptyList()
}
