package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/**
 * Storage of per-word highlights and remarks of Bible modules, keyed by [BibleWordKey].
 *
 * [loadChapterMarkup] reads the markup of one chapter; [listRemarks] lists remarks of a module, optionally limited to
 * some books. The single-change `set*`/`remove*` helpers delegate to [applyHighlightChanges] and
 * [applyRemarkChanges].
 */
interface BibleMarkupRepository {
    /**
     * bookNumber and chapterNumber pick the chapter; the result covers that chapter only.
     */
    suspend fun loadChapterMarkup(moduleAbbreviation: String, bookNumber: Int, chapterNumber: Int): BibleChapterMarkup

    /**
     * A null bookNumbers leaves the listing unlimited, covering every book of the module.
     */
    suspend fun listRemarks(moduleAbbreviation: String, bookNumbers: Set<Int>? = null): List<LocatedBibleRemark>

    /**
     * Writes a set of highlight changes of one book: one change per [upserts]/[removals] key; see
     * [BibleMarkupHighlightChanges].
     */
    suspend fun applyHighlightChanges(
        moduleAbbreviation: String,
        bookNumber: Int,
        upserts: Map<BibleWordKey, Int>,
        removals: Set<BibleWordKey>,
    )

    /** Writes a set of remark changes of one book. */
    suspend fun applyRemarkChanges(
        moduleAbbreviation: String,
        bookNumber: Int,
        upserts: Map<BibleWordKey, BibleVerseRemark>,
        removals: Set<BibleWordKey>,
    )

    /** Single-change convenience helper over [applyHighlightChanges]. */
    suspend fun setHighlight(moduleAbbreviation: String, bookNumber: Int, key: BibleWordKey, colorIndexValue: Int) =
        applyHighlightChanges(moduleAbbreviation, bookNumber, mapOf(key to colorIndexValue), emptySet())

    /**
     * Passes an empty upsert map and a one-key removal set; each helper call is a separate
     * applyHighlightChanges write, so many keys are better passed in one call.
     */
    suspend fun removeHighlight(moduleAbbreviation: String, bookNumber: Int, key: BibleWordKey) =
        applyHighlightChanges(moduleAbbreviation, bookNumber, emptyMap(), setOf(key))

    /**
     * The key must belong to bookNumber, since remark changes are written per book.
     */
    suspend fun setRemark(moduleAbbreviation: String, bookNumber: Int, key: BibleWordKey, remark: BibleVerseRemark) =
        applyRemarkChanges(moduleAbbreviation, bookNumber, mapOf(key to remark), emptySet())

    /**
     * Removal counterpart of setRemark: an empty upsert map and a one-key removal set.
     */
    suspend fun removeRemark(moduleAbbreviation: String, bookNumber: Int, key: BibleWordKey) =
        applyRemarkChanges(moduleAbbreviation, bookNumber, emptyMap(), setOf(key))
}
