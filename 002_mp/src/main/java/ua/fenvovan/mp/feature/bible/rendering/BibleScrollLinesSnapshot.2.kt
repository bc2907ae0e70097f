package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

val verseSelectionLineKinds = setOf(
    BibleContentWordKind.VERSE_TEXT,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.SUBHEADING,
    BibleContentWordKind.CHAPTER_TITLE,
    BibleContentWordKind.ANNOTATION_CATEGORY,
    BibleContentWordKind.ANNOTATION_COMMENT,
)

val footnoteAnchorWordKinds = setOf(
    BibleContentWordKind.FOOTNOTE_MARKER,
    BibleContentWordKind.CROSS_REFERENCE,
    BibleContentWordKind.COMMENTARY_HYPERLINK,
)

/**
 * Resolves verse for text selection at a tap in content-local pixels.
 *
 * Prefer hit bounds on [BibleScrollLine.words].
 * Fall back to line block offset mapping, then to the last verse token on the line.
 */
internal fun verseForSelectionOnLine(
    line: BibleScrollLine,
    contentOffsetX: Float,
    contentOffsetY: Float,
): BibleChapterVerse? {
    // Scans from the end so that where word bounds overlap, the later word on the line wins.
    for (word in line.words.asReversed()) {
        // Words with a verse number of zero or less never count as a hit.
        if (word.verseNumber <= 0) continue
        if (word.textBoundsInContentSpace(line).contains(contentOffsetX, contentOffsetY)) {
            return BibleChapterVerse(word.chapterNumber, word.verseNumber)
        }
    }
    // Content Y truncated to an offset within the line's block.
    val localY = contentOffsetY.toInt() - line.blockTopPx()
    line.referenceAtOffsetInLine(localY)?.let { (chapterNumber, verseNumber) ->
        if (verseNumber > 0) {
            return BibleChapterVerse(chapterNumber, verseNumber)
        }
    }
    line.words.lastOrNull { it.verseNumber > 0 }?.let { word ->
        return BibleChapterVerse(word.chapterNumber, word.verseNumber)
    }
    // Reached when no word has a positive verse number.
    return null
}
