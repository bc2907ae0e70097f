/*
 * Defines which word kinds take part in verse selection and which act as note anchors, and maps a
 * point on a rendered line to a chapter and verse. verseForSelectionOnLine tries three sources in
 * turn: a hit on a word's text bounds, then the reference at the point's vertical offset in the
 * line block, then the line's last verse word.
 */
@file:JvmName("BibleScrollLinesSnapshotKt")

package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

// Word kinds of lines that take part in verse selection.
val verseSelectionLineKinds: Set<BibleContentWordKind> = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.SUBHEADING,
    BibleContentWordKind.CHAPTER_TITLE,
    BibleContentWordKind.ANNOTATION_CATEGORY,
    BibleContentWordKind.ANNOTATION_COMMENT
)

// Word kinds that act as note anchors.
val footnoteAnchorWordKinds: Set<BibleContentWordKind> = setOf(
    BibleContentWordKind.FOOTNOTE_MARKER,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.COMMENTARY_HYPERLINK
)

private const val NEAREST_WORD_LINE_SEARCH = 3

/**
 * Words with a verse number of zero or less are skipped at every step. Null is returned only when
 * no word has a positive verse number and the reference lookup fails. Because the search runs
 * backwards, the later word wins where two bounds overlap.
 */
fun verseForSelectionOnLine(line: BibleScrollLine, contentOffsetX: Float, contentOffsetY: Float): BibleChapterVerse? {
    // Hit-test the rendered words first, starting from the last one.
    line.words.asReversed().firstOrNull { word ->
        word.verseNumber > 0 && word.textBoundsInContentSpace(line).contains(contentOffsetX, contentOffsetY)
    }?.let { return BibleChapterVerse(it.chapterNumber, it.verseNumber) }

    // Fall back to the reference at the vertical offset within the line block.
    val lineBlockOffsetInLinePx = contentOffsetY.toInt() - line.blockTopPx()
    // The offset is measured from the block top: a y of 540 with a block top of 500 gives 40.
    line.referenceAtOffsetInLine(lineBlockOffsetInLinePx)
        ?.takeIf { (_, verseNumber) -> verseNumber > 0 }
        ?.let { (chapterNumber, verseNumber) -> return BibleChapterVerse(chapterNumber, verseNumber) }

    // Otherwise use the last verse word on the line.
    return line.words.lastOrNull { it.verseNumber > 0 }?.let { BibleChapterVerse(it.chapterNumber, it.verseNumber) }
}

/**
 * Gives zero inside start..end and otherwise the distance to the nearer edge: a value of 5 with a
 * range of 10..20 gives 5, and 25 gives 5.
 */
private fun distanceOutside(value: Float, start: Float, end: Float): Float = when {
    value < start -> start - value
    value > end -> value - end
    else -> 0f
}
