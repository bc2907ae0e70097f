/*
 * Describes one search hit in a Bible book by chapter, verse, bounding word keys and character
 * offsets.
 */
package ua.fenvovan.mp.feature.bible.find

import ua.fenvovan.mp.domain.bible.content.BibleWordKey

/**
 * Defaults treat a hit as verse text with no remark or footnote word key.
 */
data class FindInBibleBookMatch(
    val source: FindInBibleBookMatchSource = FindInBibleBookMatchSource.VERSE_TEXT,
    val remarkWordKey: BibleWordKey? = null,
    val footnoteWordKey: BibleWordKey? = null,
    val chapterNumber: Int,
    val verseNumber: Int,
    val startWordKey: BibleWordKey,
    val endWordKey: BibleWordKey,
    val startOffsetInSegment: Int,
    val endOffsetInSegment: Int,
    val startOffsetInStartWord: Int,
    val endOffsetInEndWord: Int,
)
