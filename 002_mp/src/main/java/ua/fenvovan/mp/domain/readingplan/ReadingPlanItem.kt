/*
 * Describes one reading plan passage as a chapter and verse range in a single book, and answers
 * whether a position falls inside it or past its end. An endChapter of 0 marks a one-verse item,
 * and an end verse of 0 means the whole end chapter. resolvedEndChapter and resolvedEndVerse turn
 * both cases into concrete bounds, and the range checks and the versification conversion all rely
 * on them. The companion packs day, evening flag, item and repeat pass into one integer progress
 * id, and it maps older saved ids into that layout.
 */
package ua.fenvovan.mp.domain.readingplan

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification

data class ReadingPlanItem(
    val readingPlanAbbreviation: String,
    val day: Int,
    val evening: Boolean,
    val item: Int,
    val bookNumber: Int,
    val startChapter: Int,
    val startVerse: Int,
    val endChapter: Int,
    val endVerse: Int,
    val russianNumbering: Boolean = false,
    /** Pass number for repeated reading plans (1 = default). */
    val repeatIndex: Int = 1,
) {
    /** Source versification of the plan's references; null when the plan uses the default one. */
    val versificationId: String?
        get() = if (russianNumbering) "RST+" else null

    /**
     * Delegates to the companion itemId, so ids built from an item and ids built from raw fields
     * always agree.
     */
    fun itemId(): Int = Companion.itemId(day, evening, item, repeatIndex)

    fun containsPosition(bookNumber: Int, chapterNumber: Int, verseNumber: Int): Boolean {
        if (bookNumber != this.bookNumber) return false
        val endCh = resolvedEndChapter()
        val endVs = resolvedEndVerse()
        // A position in an earlier chapter, or before the start verse in the start chapter, lies
        // outside the range.
        if (chapterNumber < startChapter || (chapterNumber == startChapter && verseNumber < startVerse)) {
            return false
        }
        if (chapterNumber > endCh) return false
        // With an end of 4:0, position 4:30 is inside and 5:1 is not; with an end of 4:12, 4:13 is
        // outside.
        if (chapterNumber == endCh && endVs != 0 && verseNumber > endVs) return false
        return true
    }

    /**
     * A reference without a verse is tested as verse 1, so chapter 3 with no verse is inside a
     * range starting at 3:1 but not one starting at 3:5.
     */
    fun containsReference(reference: BibleReference): Boolean =
        containsPosition(reference.bookNumber, reference.chapterNumber, reference.verseNumber ?: 1)

    /**
     * Only the end bound is checked, so a position before the start returns false, and so does any
     * position in another book.
     */
    fun isPositionAfterEnd(bookNumber: Int, chapterNumber: Int, verseNumber: Int): Boolean {
        if (bookNumber != this.bookNumber) return false
        val endCh = resolvedEndChapter()
        val endVs = resolvedEndVerse()
        return if (endVs == 0) {
            chapterNumber > endCh
        } else {
            chapterNumber > endCh || (chapterNumber == endCh && verseNumber > endVs)
        }
    }

    /**
     * Returns a copy with ranges in [targetVersificationId], or this item when the conversion
     * changes the book or leaves the fragment unchanged.
     */
    fun inVersification(
        targetVersificationId: String?,
        currentVersification: CurrentVersification,
    ): ReadingPlanItem {
        val start = currentVersification.toModuleNative(
            bookNumber,
            startChapter,
            startVerse,
            sourceVersificationId = versificationId,
            moduleVersificationId = targetVersificationId,
        )
        val end = currentVersification.toModuleNative(
            bookNumber,
            resolvedEndChapter(),
            resolvedEndVerse(),
            sourceVersificationId = versificationId,
            moduleVersificationId = targetVersificationId,
        )
        // If either bound maps into a different book, the range could not stay within one book, so
        // the item is returned unconverted.
        if (start.bookNumber != bookNumber || end.bookNumber != bookNumber) return this
        val converted = copy(
            startChapter = start.chapterNumber,
            startVerse = start.verseNumber,
            endChapter = end.chapterNumber,
            endVerse = end.verseNumber,
        )
        // When conversion moved nothing, the original instance is returned instead of an equal
        // copy.
        return if (converted.sameFragmentAs(this)) this else converted
    }

    /**
     * Compares resolved ends, so an endChapter of 0 and an explicit end equal to the start count
     * as the same fragment.
     */
    private fun sameFragmentAs(other: ReadingPlanItem): Boolean =
        startChapter == other.startChapter &&
            startVerse == other.startVerse &&
            resolvedEndChapter() == other.resolvedEndChapter() &&
            resolvedEndVerse() == other.resolvedEndVerse()

    /**
     * endChapter 0 means the item covers only its start verse, so both resolved ends fall back to
     * the start position.
     */
    fun resolvedEndChapter(): Int = if (endChapter == 0) startChapter else endChapter

    fun resolvedEndVerse(): Int = if (endChapter == 0) startVerse else endVerse

    companion object {
        /**
         * Example: day 3, evening, item 2, pass 1 gives 30000 + 1000 + 100 + 2 = 31102; a pass
         * below 1 is treated as 1.
         */
        fun itemId(day: Int, evening: Boolean, item: Int, repeatIndex: Int = 1): Int =
            10000 * day + 1000 * repeatIndex.coerceAtLeast(1) + 100 * (if (evening) 1 else 0) + item

        /**
         * Maps a saved progress key to the current repeat pass ([repeatIndex] = 1).
         * Ids below 10000 are read as 1000*day + 100*evening + item. Ids of 10000 and above are kept
         * as they are, unless [decimalLayout] says every key is in that older layout (classic files).
         */
        fun normalizeProgressItemId(rawId: Int, decimalLayout: Boolean = false): Int =
            when {
                rawId >= 10_000 && !decimalLayout -> rawId
                else -> {
                    // Example: 3102 splits into day 3, evening 1 and item 2, and becomes 31102;
                    // with decimalLayout, 31102 is read as day 31 and becomes 311102.
                    val day = rawId / 1000
                    val rem = rawId % 1000
                    val evening = rem / 100
                    val item = rem % 100
                    itemId(day, evening != 0, item, repeatIndex = 1)
                }
            }
    }
}
