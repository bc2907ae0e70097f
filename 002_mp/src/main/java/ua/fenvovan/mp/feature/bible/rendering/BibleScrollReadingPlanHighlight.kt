package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem

internal object BibleScrollReadingPlanHighlight {

    /**
     * A line matches by its effective chapter and verse, or else by its first word, so a line that
     * begins inside the item still matches when its effective position lies outside it.
     */
    fun lineMatchesItem(
        line: BibleScrollLine,
        item: ReadingPlanItem,
        currentBookNumber: Int,
    ): Boolean {
        // A line in another book, or a line with no words, never matches.
        if (currentBookNumber != item.bookNumber || line.words.isEmpty()) {
            return false
        }
        if (item.containsPosition(currentBookNumber, line.effectiveChapterNumber(), line.effectiveVerseNumber())) {
            return true
        }
        return item.containsPosition(currentBookNumber, line.minChapterNumber(), line.minVerseNumber())
    }

    /**
     * Accumulates the visible extent of a reading-plan item in a single pass over the visible lines: the top of the
     * first matching line, the bottom of the last matching line, and the coordinates used to judge whether the
     * item's end has been reached.
     *
     * [lineTopPx] and [lineBottomPx] return the vertical bounds of the line at the given index.
     */
    fun accumulateExtent(
        lines: List<BibleScrollLine>,
        visibleLineIndices: IntRange,
        item: ReadingPlanItem,
        currentBookNumber: Int,
        lineTopPx: (Int) -> Int,
        lineBottomPx: (Int) -> Int,
    ): ReadingPlanHighlightExtent {
        // A value of 0 in endChapter or postEndChapter means "not set yet"; topSet tracks whether topPx is set.
        var topPx = 0
        var topSet = false
        var bottomPx = 0
        var endChapter = 0
        var endVerse = 0
        var postEndChapter = 0
        var postEndObserved = false

        for (lineIndex in visibleLineIndices) {
            val line = lines.getOrNull(lineIndex) ?: continue
            if (lineMatchesItem(line, item, currentBookNumber)) {
                if (!topSet) {
                    topPx = lineTopPx(lineIndex)
                    topSet = true
                }
                bottomPx = lineBottomPx(lineIndex)
                endChapter = line.effectiveChapterNumber()
                endVerse = line.effectiveVerseNumber()
            } else if (endChapter != 0 && postEndChapter == 0) {
                postEndChapter = line.effectiveChapterNumber()
                postEndObserved = true
            }
        }

        // No non-matching line followed the last matching one on screen: assume the next chapter comes after it.
        if (endChapter != 0 && postEndChapter == 0) {
            // For example, endChapter 3 gives 4. postEndObserved stays false, so
            // shouldLatchSeenItemEnd cannot latch on this guess.
            postEndChapter = endChapter + 1
        }

        return ReadingPlanHighlightExtent(
            topPx = topPx,
            bottomPx = bottomPx,
            endChapter = endChapter,
            endVerse = endVerse,
            postEndChapter = postEndChapter,
            postEndObserved = postEndObserved,
        )
    }

    /**
     * Whether the extent is non-empty and its bottom lies above [visibleBottom].
     */
    fun isEndFullyVisible(extent: ReadingPlanHighlightExtent, visibleBottom: Int): Boolean {
        // topPx < bottomPx rejects an extent with no matched lines, where both values are 0.
        return extent.topPx < extent.bottomPx && extent.bottomPx < visibleBottom
    }

    /**
     * Whether the item's end (in the item's own chapter/verse coordinates) lies within the visible extent.
     */
    fun coversItemEnd(item: ReadingPlanItem, extent: ReadingPlanHighlightExtent): Boolean {
        val itemEndChapter = item.resolvedEndChapter()
        val itemEndVerse = item.resolvedEndVerse()
        // Example: the item ends at 5:40 and the last visible match is 5:36. If the next line is
        // in chapter 6, the chapter has ended and the end counts as covered. If the next line is
        // still in chapter 5, it does not count.
        val endVerseBeyondVisibleContext =
            itemEndChapter == extent.endChapter && itemEndVerse > extent.endVerse
        return itemEndChapter == extent.endChapter &&
            (!endVerseBeyondVisibleContext || extent.postEndChapter != extent.endChapter)
    }

    /**
     * Whether the item's end has been seen on screen, so it may be latched as passed.
     */
    fun shouldLatchSeenItemEnd(
        item: ReadingPlanItem,
        extent: ReadingPlanHighlightExtent,
        visibleBottom: Int,
    ): Boolean {
        // A bottomPx of 0 or less means no matched line reached below the top.
        if (extent.bottomPx <= 0 || !coversItemEnd(item, extent)) {
            return false
        }
        // Only a line actually seen in a later chapter proves the end was passed; an assumed next
        // chapter is not enough.
        if (extent.postEndObserved && extent.postEndChapter > item.resolvedEndChapter()) {
            return true
        }
        val itemEndVerse = item.resolvedEndVerse()
        return itemEndVerse > 0 &&
            itemEndVerse <= extent.endVerse &&
            extent.endChapter == item.resolvedEndChapter() &&
            isEndFullyVisible(extent, visibleBottom)
    }

    private fun BibleScrollLine.minChapterNumber(): Int {
        // A line with no words yields 0, which matches no real position.
        return words.firstOrNull()?.chapterNumber ?: 0
    }

    private fun BibleScrollLine.minVerseNumber(): Int {
        return words.firstOrNull()?.verseNumber ?: 0
    }
}
