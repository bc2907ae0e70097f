package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/**
 * All markup (highlights and remarks) of one chapter of one module, as loaded by
 * [BibleMarkupRepository.loadChapterMarkup].
 */
data class BibleChapterMarkup(
    val highlights: Map<BibleWordKey, BibleWordHighlight> = emptyMap(),
    val remarks: Map<BibleWordKey, BibleVerseRemark> = emptyMap(),
) {
    /**
     * True only when neither map has an entry; a chapter holding only remarks is not empty.
     */
    val isEmpty: Boolean get() = highlights.isEmpty() && remarks.isEmpty()

    companion object {
        // Shared default instance; a data class copy leaves it unchanged.
        val EMPTY = BibleChapterMarkup()
    }
}
