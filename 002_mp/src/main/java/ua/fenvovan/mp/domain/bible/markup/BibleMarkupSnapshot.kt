/*
 * Flattens per-chapter markup into one set of word-keyed lookups for highlights, remarks and
 * remark display numbers. fromChapters builds the snapshot, and each getter only reads its map,
 * returning null for a key it does not hold.
 */
package ua.fenvovan.mp.domain.bible.markup

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

data class BibleMarkupSnapshot(
    val highlightsByKey: Map<BibleWordKey, BibleWordHighlight> = emptyMap(),
    val remarksByKey: Map<BibleWordKey, BibleVerseRemark> = emptyMap(),
    val remarkDisplayIndexByKey: Map<BibleWordKey, Int> = emptyMap(),
) {
    /**
     * Ignores the display-index map, which fromChapters fills only alongside remarks.
     */
    val isEmpty: Boolean
        get() = highlightsByKey.isEmpty() && remarksByKey.isEmpty()

    fun highlightFor(key: BibleWordKey): BibleWordHighlight? = highlightsByKey[key]

    fun remarkFor(key: BibleWordKey): BibleVerseRemark? = remarksByKey[key]

    fun remarkDisplayIndexFor(key: BibleWordKey): Int? = remarkDisplayIndexByKey[key]

    companion object {
        val EMPTY = BibleMarkupSnapshot()

        fun fromChapters(chapterMarkup: Map<Int, BibleChapterMarkup>): BibleMarkupSnapshot {
            // Returns the shared EMPTY instance rather than building a new one.
            if (chapterMarkup.isEmpty()) return EMPTY

            val highlights = mutableMapOf<BibleWordKey, BibleWordHighlight>()
            val remarks = mutableMapOf<BibleWordKey, BibleVerseRemark>()
            val remarkDisplayIndexByKey = mutableMapOf<BibleWordKey, Int>()

            // If two chapters carry the same key, the chapter iterated later overwrites it in each
            // map.
            chapterMarkup.forEach { (_, chapter) ->
                highlights.putAll(chapter.highlights)

                // Remarks are numbered per chapter in verse/word order, starting at 1
                chapter.remarks.keys
                    .sortedWith(compareBy({ it.verseNumber }, { it.wordNumber }))
                    .forEachIndexed { index, key ->
                        remarks[key] = chapter.remarks.getValue(key)
                        // Example: remarks at verse 3 word 2 and verse 1 word 5 get numbers 2 and
                        // 1, and the next chapter starts again at 1.
                        remarkDisplayIndexByKey[key] = index + 1
                    }
            }

            return BibleMarkupSnapshot(
                highlightsByKey = highlights,
                remarksByKey = remarks,
                remarkDisplayIndexByKey = remarkDisplayIndexByKey,
            )
        }
    }
}
