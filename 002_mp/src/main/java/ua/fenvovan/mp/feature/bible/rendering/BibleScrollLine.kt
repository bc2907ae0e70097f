package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind

/** One rendered line in the scroll renderer. */
data class BibleScrollLine(
    val kind: BibleContentWordKind,
    val scrollY: Int,
    /** Vertical gap before this line's box. */
    val verticalSpaceBeforePx: Int,
    /** Height of this line's box. */
    val heightPx: Int,
    /** Vertical distance from this line's layout top to the text baseline. */
    val baselineFromTopPx: Int = 0,
    val words: List<BibleScrollWord> = emptyList(),
    val wrappedText: String = "",
    val textAreaStartPx: Int = 0,
    val textAreaWidthPx: Int = 0,
    /** Whether words are anchored at their own top (interlinear layout) instead of the line baseline. */
    val interlinear: Boolean = false,
) {
    /**
     * scrollY is the top of the line box itself; the gap before it lies above, between
     * blockTopPx() and scrollY.
     */
    val bottomPx: Int get() = scrollY + heightPx

    /** Layout-space height of a line block, including vertical space before text/body content. */
    fun blockHeightPx(): Int = verticalSpaceBeforePx + heightPx

    /** Layout-space top of a line block, including its vertical space before. */
    fun blockTopPx(): Int = scrollY - verticalSpaceBeforePx

    fun wordTopPx(word: BibleScrollWord): Int = baselineFromTopPx + word.baselineOffsetPx

    /** Y of a word's top relative to the line's block top. */
    fun wordTopFromBlockTopPx(word: BibleScrollWord): Int = verticalSpaceBeforePx + wordTopPx(word)

    /**
     * Interlinear words each hang from their own top, so stacked rows can differ per word; other
     * lines share one baseline anchor for every word.
     */
    fun wordAnchorYPx(word: BibleScrollWord): Int =
        scrollY + if (interlinear) wordTopPx(word) else baselineFromTopPx

    /**
     * An empty line reports Int.MAX_VALUE, so it compares after any real chapter number.
     */
    fun primaryChapterNumber(): Int =
        words.firstOrNull()?.chapterNumber ?: Int.MAX_VALUE

    fun containsChapterAndVerse(chapterNumber: Int, verseNumber: Int): Boolean =
        words.any { it.chapterNumber == chapterNumber && it.verseNumber == verseNumber }

    fun isAnnotationInfoLine(): Boolean =
        kind == BibleContentWordKind.ANNOTATION_CATEGORY || kind == BibleContentWordKind.ANNOTATION_COMMENT

    /** Marker content of the first annotation word in this line, if any. */
    fun annotationInfoId(): String? =
        words.firstOrNull {
            it.kind == BibleContentWordKind.ANNOTATION_CATEGORY || it.kind == BibleContentWordKind.ANNOTATION_COMMENT
        }?.markerContent

    /**
     * Two annotation lines belong together when their ids match; without ids on both sides,
     * when the other line contains this line's first verse.
     */
    fun sameAnnotationInfoGroupAs(other: BibleScrollLine): Boolean {
        if (!isAnnotationInfoLine() || !other.isAnnotationInfoLine()) return false
        val thisId = annotationInfoId()
        val otherId = other.annotationInfoId()
        if (thisId != null && otherId != null) return thisId == otherId
        // Without ids on both lines, grouping falls back to this line's first word; an empty line
        // never groups.
        val thisVerse = words.firstOrNull() ?: return false
        return other.words.any {
            it.chapterNumber == thisVerse.chapterNumber && it.verseNumber == thisVerse.verseNumber
        }
    }

    /** Chapter and verse at a vertical offset measured from the line's block top. */
    fun referenceAtOffsetInLine(offsetInLinePx: Int): Pair<Int, Int>? {
        if (words.isEmpty()) return null
        // Hit test is half-open per word. An offset above the first word maps to the first word; a
        // gap between words or anything below maps to the last word.
        words.firstOrNull {
            val topPx = wordTopFromBlockTopPx(it)
            offsetInLinePx >= topPx && offsetInLinePx < topPx + it.heightPx
        }?.let { return it.chapterNumber to it.verseNumber }
        val first = words.first()
        if (offsetInLinePx < wordTopFromBlockTopPx(first)) {
            return first.chapterNumber to first.verseNumber
        }
        val last = words.last()
        return last.chapterNumber to last.verseNumber
    }

    companion object {
        /** Returns the baseline offset from the line top and the line height for the given word metrics. */
        fun layoutMetrics(wordTopOffsetsPx: List<Int>, wordHeightsPx: List<Int>): Pair<Int, Int> {
            // The lists are parallel by index; a size mismatch throws IllegalArgumentException.
            require(wordTopOffsetsPx.size == wordHeightsPx.size)
            if (wordTopOffsetsPx.isEmpty()) return 0 to 0
            val minTopOffsetPx = wordTopOffsetsPx.min()
            // The baseline moves down just enough that the highest word top lands at 0. For
            // offsets [-12, -3] and heights [16, 8], the baseline is 12, the shifted offsets are
            // [0, 9] and the height is 17.
            val baselineFromTopPx = (-minTopOffsetPx).coerceAtLeast(0)
            val heightPx = glyphAscendAndDescendBasedLineHeightPx(
                wordTopOffsetsPx.map { offset -> baselineFromTopPx + offset },
                wordHeightsPx,
            )
            return baselineFromTopPx to heightPx
        }
    }
}
