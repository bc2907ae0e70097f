/*
 * Keeps an ordered list of laid-out lines and answers geometry questions about it with binary
 * searches: which line sits at a scroll offset, which lines a viewport shows, where a chapter or
 * verse starts, and what reference and in-verse percentage a scroll offset maps to. Lines are
 * grouped by the chapter of their first word, and the chapter searches assume that number never
 * decreases down the list. Inserting or replacing lines stacks the new block from the block start
 * at the insert index, shifts every later line down, and reports how far the viewport must move to
 * keep its content still. The remaining methods are pure decisions about which chapter to insert
 * next and whether an insert should wait or block scrolling.
 */
package ua.fenvovan.mp.feature.bible.rendering

import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.structure.BibleBookChapterOrder
import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange

/**
 * Number of viewport heights from the top within which a cached chapter above the viewport may be
 * inserted in advance; for example, an 800 px viewport gives 2400 px.
 */
private const val TOP_INSERT_LOOKAHEAD_VIEWPORTS = 3

/**
 * Scroll-mode line model and navigation helpers: indexes lines, finds visible fragments, maps
 * reference→scrollY and scrollY→reference, and manages incremental chapter-line rebuilds.
 */
class BibleScrollLines(
    initialLines: List<BibleScrollLine> = emptyList(),
) {
    /**
     * The binary searches below assume scrollY and primaryChapterNumber never decrease from one
     * line to the next.
     */
    private val lines: MutableList<BibleScrollLine> = initialLines.toMutableList()

    /**
     * Returns a copy, so later edits to this model do not show up in lists already handed out.
     */
    fun lines(): List<BibleScrollLine> = lines.toList()

    val isEmpty: Boolean get() = lines.isEmpty()

    /**
     * Uses the last line's bottom as the content height, which relies on the last line being the
     * lowest; it is 0 when there are no lines.
     */
    fun scrollContentHeightPx(): Int =
        lines.lastOrNull()?.bottomPx ?: 0

    fun containsChapter(chapterNumber: Int): Boolean =
        firstLineIndexForChapter(chapterNumber) != null

    fun lineIndexRangeForChapter(chapterNumber: Int): IntRange? =
        chapterLineIndexRange(chapterNumber)

    /**
     * Upper-bound search that returns the first index whose primary chapter is greater than
     * chapterNumber, so a new chapter goes just after any lines of lower or equal chapters. Lines
     * without words report Int.MAX_VALUE and so stay after every chapter. For example, primary
     * chapters [1, 1, 2, 4] give 3 for both chapterNumber 2 and 3. The ushr keeps low + high from
     * turning negative.
     */
    fun insertIndexForChapter(chapterNumber: Int): Int {
        var low = 0
        var high = lines.size
        while (low < high) {
            val mid = (low + high) ushr 1
            val midChapter = lines[mid].primaryChapterNumber()
            if (midChapter <= chapterNumber) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        return low
    }

    /**
     * Finds the line whose block, including its space before, holds scrollY. An empty list gives
     * -1. An offset above the first block gives 0, and an offset past the end gives the last
     * index. For example, with blocks [0,100) and [100,200), scrollY 150 gives 1 and scrollY 250
     * also gives 1.
     */
    fun lineIndexAtScrollY(scrollY: Int): Int =
        when {
            lines.isEmpty() -> -1
            else -> {
                var low = 0
                var high = lines.lastIndex
                while (low <= high) {
                    val mid = (low + high) ushr 1
                    val line = lines[mid]
                    when {
                        // This line ends at or above scrollY, so the target lies further down.
                        line.bottomPx <= scrollY -> low = mid + 1
                        // Here blockTop <= scrollY < bottom, so scrollY is inside this block.
                        line.blockTopPx() <= scrollY -> return mid
                        else -> high = mid - 1
                    }
                }
                (low - 1).coerceAtLeast(0)
            }
        }

    fun lastLineHeightPx(): Int =
        lines.lastOrNull()?.heightPx ?: 0

    /**
     * A lower-bound search finds the first line whose bottom lies below scrollY, and a second
     * search finds the last line whose block top is above the viewport bottom. For example, with
     * bottoms 100, 200 and 300 and contiguous blocks, scrollY 150 with height 100 gives 1..2. An
     * offset past the content clamps to the last line, so the range is never empty unless the list
     * is empty or the height is not positive.
     */
    fun visibleLineRange(
        scrollY: Int,
        viewportHeightPx: Int,
    ): IntRange {
        if (lines.isEmpty() || viewportHeightPx <= 0) {
            return IntRange.EMPTY
        }
        val viewportBottom = scrollY + viewportHeightPx
        var low = 0
        var high = lines.lastIndex
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (lines[mid].bottomPx <= scrollY) {
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        val firstIndex = low.coerceAtMost(lines.lastIndex)
        val lastIndex = lastLineIndexAtOrBeforeViewportBottom(firstIndex, viewportBottom)
        // Coercing the end keeps the range from ever being inverted.
        return firstIndex..lastIndex.coerceIn(firstIndex, lines.lastIndex)
    }

    /**
     * The fragment runs from the first word of the first visible line to the last word of the last
     * visible line. It is null when either of those lines has no words.
     */
    fun shownFragmentRange(
        scrollY: Int,
        viewportHeightPx: Int,
    ): CommentaryArticleApplicabilityRange? {
        val range = visibleLineRange(scrollY, viewportHeightPx)
        if (range.isEmpty()) {
            return null
        }
        val firstWord = lines.getOrNull(range.first)?.words?.firstOrNull() ?: return null
        val lastWord = lines.getOrNull(range.last)?.words?.lastOrNull() ?: return null
        return CommentaryArticleApplicabilityRange.forFragment(
            fromChapter = firstWord.chapterNumber,
            fromVerse = firstWord.verseNumber,
            toChapter = lastWord.chapterNumber,
            toVerse = lastWord.verseNumber,
        )
    }

    /**
     * Prefers the word whose top is closest at or above [scrollY] within the containing line,
     * falling back to that line's first word.
     */
    fun referenceAtScrollYFast(
        bookNumber: Int,
        scrollY: Int,
    ): BibleReference? {
        if (lines.isEmpty()) {
            return null
        }
        // The search here covers only the containing line, unlike referenceAtScrollY, which scans
        // every line above.
        val lineIndex = lineIndexAtScrollY(scrollY).coerceAtLeast(0)
        val line = lines[lineIndex]
        var selectedWord: BibleScrollWord? = null
        var selectedTopPx = Int.MIN_VALUE
        for (word in line.words) {
            val wordTopPx = line.scrollY + line.wordTopPx(word)
            // Word tops are made absolute by adding the line's scrollY. The >= test lets a later
            // word with the same top win.
            if (wordTopPx <= scrollY && wordTopPx >= selectedTopPx) {
                selectedWord = word
                selectedTopPx = wordTopPx
            }
        }
        val word = selectedWord ?: line.words.firstOrNull() ?: return null
        return referenceWithScrollPercentage(
            bookNumber = bookNumber,
            chapterNumber = word.chapterNumber,
            verseNumber = word.verseNumber,
            scrollY = scrollY,
        )
    }

    fun referenceAtScrollY(
        bookNumber: Int,
        scrollY: Int,
    ): BibleReference? {
        if (lines.isEmpty()) {
            return null
        }
        // The offset can only be -1 when the list is empty, and that case has already returned.
        val lineIndex = lineIndexAtScrollY(scrollY).coerceAtLeast(0)
        val containingLine = lines[lineIndex]

        // Inside a line's vertical-space band above its first word, resolve to that first word.
        if (scrollY >= containingLine.blockTopPx() && scrollY < containingLine.bottomPx) {
            containingLine.words.firstOrNull()?.let { firstWord ->
                val firstWordTopPx = containingLine.scrollY + containingLine.wordTopPx(firstWord)
                if (scrollY < firstWordTopPx) {
                    return referenceWithScrollPercentage(
                        bookNumber = bookNumber,
                        chapterNumber = firstWord.chapterNumber,
                        verseNumber = firstWord.verseNumber,
                        scrollY = scrollY,
                    )
                }
            }
        }

        // Otherwise pick the lowest word top at or above scrollY among the lines up to the containing one.
        var selectedWord: BibleScrollWord? = null
        // Scans every line from the first one to the containing line, so the cost grows with how
        // far down scrollY lies. On equal tops the later word wins.
        var selectedTopPx = Int.MIN_VALUE
        for (index in 0..lineIndex) {
            val line = lines[index]
            for (word in line.words) {
                val wordTopPx = line.scrollY + line.wordTopPx(word)
                if (wordTopPx <= scrollY && wordTopPx >= selectedTopPx) {
                    selectedWord = word
                    selectedTopPx = wordTopPx
                }
            }
        }

        // When no word top lies at or above scrollY, for example when scrollY is above all text,
        // the result falls back to the first word of the first line.
        val word = selectedWord ?: lines.first().words.firstOrNull() ?: return null
        return referenceWithScrollPercentage(
            bookNumber = bookNumber,
            chapterNumber = word.chapterNumber,
            verseNumber = word.verseNumber,
            scrollY = scrollY,
        )
    }

    fun scrollYFor(reference: BibleReference): Int? {
        return scrollYForExact(reference)?.roundToInt()
    }

    /**
     * A reference with only a chapter, or with a verse that cannot be found in that chapter,
     * resolves to the block top of the chapter's first line. Otherwise the result is the verse's
     * top plus its percentage of the verse height.
     */
    fun scrollYForExact(reference: BibleReference): Float? {
        val chapterLineRange = chapterLineIndexRange(reference.chapterNumber) ?: return null
        val targetVerse = reference.verseNumber
        if (targetVerse == null) {
            return lines[chapterLineRange.first].blockTopPx().toFloat()
        }
        val bounds = verseScrollBounds(reference.chapterNumber, targetVerse)
            ?: return lines[chapterLineRange.first].blockTopPx().toFloat()
        return bounds.scrollYForExact(reference.scrollPercentage)
    }

    /**
     * Gives 0.0 when the verse is not laid out.
     */
    fun scrollPercentageAt(
        scrollY: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): Double =
        verseScrollBounds(chapterNumber, verseNumber)?.scrollPercentageAt(scrollY) ?: 0.0

    private fun referenceWithScrollPercentage(
        bookNumber: Int,
        chapterNumber: Int,
        verseNumber: Int,
        scrollY: Int,
    ): BibleReference =
        BibleReference(
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            scrollPercentage = scrollPercentageAt(scrollY, chapterNumber, verseNumber),
        )

    /**
     * Spans a verse from the block top of its first line to the bottom of its last line.
     * Percentages map 0..100 onto offsets 0..height-1, so 100 % lands on the last pixel inside the
     * verse. For example, top 1000 and height 201 give a maximum offset of 200, so scrollY 1050
     * becomes 25.0 and 25.0 maps back to 1050.
     */
    private data class VerseScrollBounds(
        val topPx: Int,
        val heightPx: Int,
    ) {
        fun scrollPercentageAt(scrollY: Int): Double {
            if (heightPx <= 0) {
                return 0.0
            }
            val maxOffsetPx = (heightPx - 1).coerceAtLeast(0)
            if (maxOffsetPx == 0) {
                return 0.0
            }
            // An offset above the verse clamps to 0 %, and one below it clamps to 100 %.
            val offsetPx = (scrollY - topPx).coerceIn(0, maxOffsetPx)
            return offsetPx * 100.0 / maxOffsetPx
        }

        fun scrollYFor(scrollPercentage: Double): Int =
            scrollYForExact(scrollPercentage).roundToInt()

        fun scrollYForExact(scrollPercentage: Double): Float =
            topPx + scrollOffsetPxExact(scrollPercentage)

        fun scrollOffsetPx(scrollPercentage: Double): Int {
            if (scrollPercentage <= 0.0 || heightPx <= 0) {
                return 0
            }
            val maxOffsetPx = (heightPx - 1).coerceAtLeast(0)
            if (maxOffsetPx == 0) {
                return 0
            }
            return scrollOffsetPxExact(scrollPercentage).roundToInt()
        }

        // A percentage at or below 0 gives offset 0. A height of 1 px or less has no room to move.
        // Otherwise the percentage scales linearly onto 0..height-1.
        fun scrollOffsetPxExact(scrollPercentage: Double): Float {
            if (scrollPercentage <= 0.0 || heightPx <= 0) {
                return 0f
            }
            val maxOffsetPx = (heightPx - 1).coerceAtLeast(0)
            if (maxOffsetPx == 0) {
                return 0f
            }
            return (scrollPercentage / 100.0 * maxOffsetPx).toFloat()
        }
    }

    private fun verseScrollBounds(
        chapterNumber: Int,
        verseNumber: Int,
    ): VerseScrollBounds? {
        // Absent verses give null, and both callers fall back from that.
        val lineRange = verseLineIndexRange(chapterNumber, verseNumber) ?: return null
        val topPx = lines[lineRange.first].blockTopPx()
        val bottomPx = lines[lineRange.last].bottomPx
        return VerseScrollBounds(
            topPx = topPx,
            heightPx = bottomPx - topPx,
        )
    }

    /**
     * The anchor is the first line in the chapter's range that holds any word of the verse. The
     * range then grows upward while the line above holds the verse, which can only reach lines
     * grouped under an earlier chapter. It grows downward while the next line ends in the verse.
     */
    private fun verseLineIndexRange(
        chapterNumber: Int,
        verseNumber: Int,
    ): IntRange? {
        val chapterLineRange = chapterLineIndexRange(chapterNumber) ?: return null
        var anchorLineIndex = -1
        for (index in chapterLineRange) {
            if (lines[index].containsChapterAndVerse(chapterNumber, verseNumber)) {
                anchorLineIndex = index
                break
            }
        }
        // When no line matched, anchorLineIndex stays -1, which is outside the range.
        if (anchorLineIndex !in chapterLineRange) {
            return null
        }

        val topLineIndex = verseTopLineIndex(anchorLineIndex, chapterNumber, verseNumber)
        val bottomLineIndex = verseBottomLineIndex(anchorLineIndex, chapterNumber, verseNumber)
        return topLineIndex..bottomLineIndex
    }

    private fun verseTopLineIndex(
        anchorLineIndex: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): Int {
        var topLineIndex = anchorLineIndex
        while (
            topLineIndex > 0 &&
            lines[topLineIndex - 1].containsChapterAndVerse(chapterNumber, verseNumber)
        ) {
            topLineIndex -= 1
        }
        return topLineIndex
    }

    /**
     * The downward test looks only at the next line's last word. For example, with lines [v3 v4],
     * [v4 v4] and [v4 v5], verse 4 ends at the middle line, and the line where v4 finishes is left
     * out.
     */
    private fun verseBottomLineIndex(
        anchorLineIndex: Int,
        chapterNumber: Int,
        verseNumber: Int,
    ): Int {
        var bottomLineIndex = anchorLineIndex
        while (bottomLineIndex < lines.lastIndex) {
            val nextLine = lines[bottomLineIndex + 1]
            val nextLastWord = nextLine.words.lastOrNull() ?: break
            if (nextLastWord.chapterNumber == chapterNumber && nextLastWord.verseNumber == verseNumber) {
                bottomLineIndex += 1
            } else {
                break
            }
        }
        return bottomLineIndex
    }

    /**
     * Compensates the scroll position only for inserts at or above the viewport that added height.
     */
    internal fun scrollCompensationForChapterPublish(
        insertScrollY: Int,
        viewportScrollY: Int,
        addedHeightPx: Int,
    ): Int =
        if (insertScrollY <= viewportScrollY && addedHeightPx > 0) {
            // For example, an insert at scrollY 0 with the viewport at 500 that adds 300 px gives
            // a compensation of 300, so the visible text stays put.
            addedHeightPx
        } else {
            0
        }

    fun replaceAll(
        factory: BibleScrollLineFactory,
        newLines: List<BibleScrollLine>,
    ) {
        this.lines.clear()
        // The factory's positioned output replaces every line.
        this.lines.addAll(factory.withScrollPositions(newLines))
    }

    /**
     * No repositioning happens, so the caller must supply scrollY values that are already stacked
     * in order.
     */
    fun replaceWithAbsoluteLines(newLines: List<BibleScrollLine>) {
        lines.clear()
        lines.addAll(newLines)
    }

    /** Takes the laid-out lines of [snapshot] as they are. */
    fun applySnapshot(snapshot: BibleScrollLinesSnapshot) {
        replaceWithAbsoluteLines(snapshot.lines)
    }

    fun insertLines(
        insertIndex: Int,
        newLines: List<BibleScrollLine>,
        viewportScrollY: Int,
        followingChapterLineSpacingPx: Int = 0,
    ): BibleScrollLineInsertResult {
        if (newLines.isEmpty()) {
            return BibleScrollLineInsertResult(
                scrollCompensationPx = 0,
                insertedBlockHeightPx = 0,
            )
        }
        // An out-of-range index clamps to the start or the end.
        val boundedIndex = insertIndex.coerceIn(0, lines.size)
        // The new block begins where the block at the insert index began, or at the content end
        // when appending.
        val insertScrollY = blockStartPxAt(boundedIndex)
        val positionedNewLines = positionLines(newLines, startScrollY = insertScrollY)
        val insertedBlockHeightPx = positionedNewLines.sumOf { it.blockHeightPx() }
        // The tail is copied before the view is cleared, because subList is a live view of the
        // list.
        val tailLines = lines.subList(boundedIndex, lines.size).toList()
        lines.subList(boundedIndex, lines.size).clear()
        lines.addAll(boundedIndex, positionedNewLines)
        val tailStart = boundedIndex + positionedNewLines.size
        lines.addAll(tailStart, tailLines)

        // Added height is how far the old first tail line moved. For example, with an insert point
        // at 200 and new blocks of 50 and 70 px, the block ends at 320. A tail line that had
        // scrollY 210 with 10 px space then moves to 330, which adds 120.
        val addedHeightPx =
            if (tailLines.isEmpty()) {
                0
            } else {
                val oldFirstTailScrollY = tailLines.first().scrollY
                val newBlockEndPx = positionedNewLines.lastOrNull()?.bottomPx ?: insertScrollY
                // Tail lines keep their own space before and heights and are stacked again from
                // the new block's end.
                val repositionedTail = positionLines(tailLines, startScrollY = newBlockEndPx)
                repositionedTail.forEachIndexed { index, line ->
                    lines[tailStart + index] = line
                }
                repositionedTail.first().scrollY - oldFirstTailScrollY
            }
        // After the tail moves, a chapter title right after the inserted block may have its space
        // before raised, which shifts the tail again and adds its own compensation.
        val followingSpacingCompensationPx =
            ensureChapterTitleSpacingBeforeFollowing(
                followingLineIndex = tailStart,
                lineSpacingPx = followingChapterLineSpacingPx,
                insertScrollY = insertScrollY,
                viewportScrollY = viewportScrollY,
            )

        // The compensation is the sum of the tail shift and the title-spacing shift.
        // insertedBlockHeightPx counts only the new lines, including their space before.
        return BibleScrollLineInsertResult(
            scrollCompensationPx =
                scrollCompensationForChapterPublish(insertScrollY, viewportScrollY, addedHeightPx) +
                    followingSpacingCompensationPx,
            insertedBlockHeightPx = insertedBlockHeightPx,
        )
    }

    fun replaceLinesAt(
        startIndex: Int,
        removeCount: Int,
        newLines: List<BibleScrollLine>,
        viewportScrollY: Int,
    ): BibleScrollLineInsertResult {
        // Removing nothing and adding nothing leaves the lines unchanged.
        if (removeCount == 0 && newLines.isEmpty()) {
            return BibleScrollLineInsertResult(0, 0)
        }

        val boundedStart = startIndex.coerceIn(0, lines.size)
        // The remove count is clamped so it never runs past the end of the list.
        val boundedRemove = removeCount.coerceIn(0, lines.size - boundedStart)
        val insertScrollY = blockStartPxAt(boundedStart)
        // This counts the lines after the removed range, which must be shifted.
        val oldTailLineCount = (lines.size - boundedStart - boundedRemove).coerceAtLeast(0)
        val positionedNewLines = positionLines(newLines, startScrollY = insertScrollY)
        val insertedBlockHeightPx = positionedNewLines.sumOf { it.blockHeightPx() }
        lines.subList(boundedStart, boundedStart + boundedRemove).clear()
        lines.addAll(boundedStart, positionedNewLines)

        val tailStart = boundedStart + positionedNewLines.size
        val addedHeightPx =
            if (oldTailLineCount <= 0) {
                0
            } else {
                // At this point the line at tailStart is the old first tail line, still at its old
                // scrollY.
                val oldFirstTailScrollY = lines[tailStart].scrollY
                val tailLines = lines.subList(tailStart, tailStart + oldTailLineCount).toList()
                val newBlockEndPx = positionedNewLines.lastOrNull()?.bottomPx ?: insertScrollY
                val repositionedTail = positionLines(tailLines, startScrollY = newBlockEndPx)
                repositionedTail.forEachIndexed { index, line ->
                    lines[tailStart + index] = line
                }
                // The shift can be negative when the replacement is shorter. A negative shift
                // yields no compensation, and unlike insertLines, no chapter-title spacing is
                // checked here.
                repositionedTail.first().scrollY - oldFirstTailScrollY
            }

        return BibleScrollLineInsertResult(
            scrollCompensationPx = scrollCompensationForChapterPublish(insertScrollY, viewportScrollY, addedHeightPx),
            insertedBlockHeightPx = insertedBlockHeightPx,
        )
    }

    /**
     * Gives the scroll offset where lines for this chapter would be inserted: 0 at the start, the
     * content height at the end, and otherwise the block top of the first line of a later chapter.
     */
    fun insertScrollYForChapter(chapterNumber: Int): Int {
        val index = insertIndexForChapter(chapterNumber)
        return when {
            index <= 0 -> 0
            index >= lines.size -> scrollContentHeightPx()
            else -> lines[index].blockTopPx()
        }
    }

    fun scrollSurfaceChapterNumbers(
        chapterNumbers: List<Int>,
        currentChapterNumber: Int,
        singleChapterOnly: Boolean,
    ): List<Int> =
        when {
            // Single-chapter mode shows only the current chapter, or nothing when that number is 0
            // or negative.
            !singleChapterOnly -> chapterNumbers
            currentChapterNumber <= 0 -> emptyList()
            else -> listOf(currentChapterNumber)
        }

    fun edgeOnDemandChapterToInsert(
        chapterNumbers: List<Int>,
        insertedChapterNumbers: Set<Int>,
        atTopEdge: Boolean,
        atBottomEdge: Boolean,
    ): Int? {
        // Inserted chapters are kept in book order. At the top edge the nearest chapter below the
        // first inserted one is chosen, and at the bottom edge the nearest one above the last. The
        // top edge wins when both apply. For example, chapters 1..5 with {3, 4} inserted give 2 at
        // the top and 5 at the bottom.
        val insertedInBook = chapterNumbers.filter { it in insertedChapterNumbers }
        if (insertedInBook.isEmpty()) {
            return null
        }
        if (atTopEdge) {
            chapterNumbers.lastOrNull { it < insertedInBook.first() }?.let { return it }
        }
        if (atBottomEdge) {
            chapterNumbers.firstOrNull { it > insertedInBook.last() }?.let { return it }
        }
        return null
    }

    fun nextChapterToInsert(
        chapterNumbers: List<Int>,
        currentChapterNumber: Int,
        insertedChapterNumbers: Set<Int>,
        atTopEdge: Boolean,
        atBottomEdge: Boolean,
        allowOutwardFill: Boolean,
        deferEdgeOnDemand: Boolean = false,
    ): Int? {
        // Priority is the current chapter if missing, then an edge chapter unless deferred, then
        // outward fill. Outward fill takes the first chapter not yet inserted, in the order
        // BibleBookChapterOrder.outwardOf gives.
        if (chapterNumbers.isEmpty()) {
            return null
        }
        if (currentChapterNumber in chapterNumbers && currentChapterNumber !in insertedChapterNumbers) {
            return currentChapterNumber
        }
        if (!deferEdgeOnDemand) {
            edgeOnDemandChapterToInsert(
                chapterNumbers = chapterNumbers,
                insertedChapterNumbers = insertedChapterNumbers,
                atTopEdge = atTopEdge,
                atBottomEdge = atBottomEdge,
            )?.let { return it }
        }
        if (!allowOutwardFill) {
            return null
        }
        return BibleBookChapterOrder(chapterNumbers)
            .outwardOf(currentChapterNumber)
            .firstOrNull { it !in insertedChapterNumbers }
    }

    fun chapterApproachingViewport(
        chapterNumbers: List<Int>,
        insertedChapterNumbers: Set<Int>,
        viewportScrollY: Int,
        viewportHeightPx: Int,
        readingMaxScrollY: Int,
        scrollingDown: Boolean,
    ): Int? {
        if (insertedChapterNumbers.isEmpty() || viewportHeightPx <= 0) {
            return null
        }
        val insertedInBook = chapterNumbers.filter { it in insertedChapterNumbers }
        if (insertedInBook.isEmpty()) {
            return null
        }
        // Scrolling down, the next missing chapter after the last inserted one is offered once no
        // more than one viewport remains above readingMaxScrollY. For example, a viewport of 800,
        // a maximum of 5000 and scrollY 4300 leave 700, so a chapter is offered. Scrolling up, a
        // chapter is offered within one viewport of the top.
        if (scrollingDown) {
            val remainingBelowPx = readingMaxScrollY - viewportScrollY
            if (remainingBelowPx > viewportHeightPx) {
                return null
            }
            return chapterNumbers.firstOrNull { it > insertedInBook.last() && it !in insertedChapterNumbers }
        }
        if (viewportScrollY > viewportHeightPx) {
            return null
        }
        return chapterNumbers.lastOrNull { it < insertedInBook.first() && it !in insertedChapterNumbers }
    }

    fun onDemandChapterAwaitingCache(
        chapterNumbers: List<Int>,
        currentChapterNumber: Int,
        insertedChapterNumbers: Set<Int>,
        cachedChapterNumbers: Set<Int>,
        atTopEdge: Boolean,
        atBottomEdge: Boolean,
    ): Int? {
        if (!atTopEdge && !atBottomEdge) {
            return null
        }
        // This can return the current chapter, because nextChapterToInsert prefers it when it is
        // missing.
        val onDemand =
            nextChapterToInsert(
                chapterNumbers = chapterNumbers,
                currentChapterNumber = currentChapterNumber,
                insertedChapterNumbers = insertedChapterNumbers,
                atTopEdge = atTopEdge,
                atBottomEdge = atBottomEdge,
                allowOutwardFill = false,
            ) ?: return null
        // Only a chapter that is not yet in the cache counts as awaiting the cache.
        return if (onDemand in cachedChapterNumbers) null else onDemand
    }

    /**
     * The chapter awaiting insertion at an edge, ignoring outward fill.
     */
    fun onDemandChapterAwaitingInsertionAtEdge(
        chapterNumbers: List<Int>,
        currentChapterNumber: Int,
        insertedChapterNumbers: Set<Int>,
        atTopEdge: Boolean,
        atBottomEdge: Boolean,
    ): Int? {
        if (!atTopEdge && !atBottomEdge) {
            return null
        }
        // As in the cache variant, a missing current chapter is returned before any edge chapter.
        return nextChapterToInsert(
            chapterNumbers = chapterNumbers,
            currentChapterNumber = currentChapterNumber,
            insertedChapterNumbers = insertedChapterNumbers,
            atTopEdge = atTopEdge,
            atBottomEdge = atBottomEdge,
            allowOutwardFill = false,
        )
    }

    fun hasUnpublishedChapters(
        chapterNumbers: List<Int>,
        insertedChapterNumbers: Set<Int>,
    ): Boolean =
        chapterNumbers.any { it !in insertedChapterNumbers }

    fun shouldDeferChapterInsertWhileScrolling(scrolling: Boolean): Boolean =
        scrolling

    /**
     * Inserting the current chapter always blocks scrolling. An insert above the viewport blocks
     * it unless it is an advance insert, and one below never does.
     */
    fun shouldBlockScrollOnChapterInsert(
        currentChapter: Boolean,
        aboveViewport: Boolean,
        advanceInsert: Boolean,
    ): Boolean =
        when {
            currentChapter -> true
            aboveViewport -> !advanceInsert
            else -> false
        }

    fun shouldDeferAboveViewportUntilTopEdge(
        chapterNumber: Int,
        currentChapterNumber: Int,
        viewportScrollY: Int,
        readingMaxScrollY: Int,
        atTopEdge: Boolean,
        viewportHeightPx: Int,
        chapterCached: Boolean,
        scrolling: Boolean,
    ): Boolean {
        // Deferral applies only while scrolling, to chapters other than the current one, and away
        // from the top edge.
        if (!scrolling || chapterNumber == currentChapterNumber || atTopEdge) {
            return false
        }
        // A chapter that qualifies for advance insertion is never deferred.
        if (shouldAdvanceInsertCachedChapterAboveViewport(
                chapterNumber = chapterNumber,
                currentChapterNumber = currentChapterNumber,
                viewportScrollY = viewportScrollY,
                viewportHeightPx = viewportHeightPx,
                readingMaxScrollY = readingMaxScrollY,
                chapterCached = chapterCached,
            )
        ) {
            return false
        }
        // An insert point below the viewport top does not move visible content, so it need not
        // wait.
        if (insertScrollYForChapter(chapterNumber) > viewportScrollY) {
            return false
        }
        // A positive readingMaxScrollY that the viewport has reached or passed stops deferral.
        if (readingMaxScrollY > 0 && viewportScrollY >= readingMaxScrollY) {
            return false
        }
        return true
    }

    fun advanceInsertChapterAboveViewportIfCached(
        chapterNumbers: List<Int>,
        insertedChapterNumbers: Set<Int>,
        currentChapterNumber: Int,
        viewportScrollY: Int,
        viewportHeightPx: Int,
        readingMaxScrollY: Int,
        cachedChapterNumbers: Set<Int>,
    ): Int? {
        // The candidate is the closest chapter in list order below the lowest inserted number that
        // is not yet inserted. It must be cached and pass the advance-insert rule.
        val lowestInserted = insertedChapterNumbers.minOrNull() ?: return null
        val chapterNumber =
            chapterNumbers
                .lastOrNull { it < lowestInserted && it !in insertedChapterNumbers }
                ?: return null
        if (chapterNumber !in cachedChapterNumbers) {
            return null
        }
        return chapterNumber.takeIf {
            shouldAdvanceInsertCachedChapterAboveViewport(
                chapterNumber = it,
                currentChapterNumber = currentChapterNumber,
                viewportScrollY = viewportScrollY,
                viewportHeightPx = viewportHeightPx,
                readingMaxScrollY = readingMaxScrollY,
                chapterCached = true,
            )
        }
    }

    private fun shouldAdvanceInsertCachedChapterAboveViewport(
        chapterNumber: Int,
        currentChapterNumber: Int,
        viewportScrollY: Int,
        viewportHeightPx: Int,
        readingMaxScrollY: Int,
        chapterCached: Boolean,
    ): Boolean {
        // An advance insert needs a cached chapter other than the current one, an insert point at
        // or above the viewport top, and the viewport short of a positive readingMaxScrollY. The
        // viewport must also be within the top lookahead.
        if (!chapterCached || chapterNumber == currentChapterNumber) {
            return false
        }
        if (insertScrollYForChapter(chapterNumber) > viewportScrollY) {
            return false
        }
        if (readingMaxScrollY > 0 && viewportScrollY >= readingMaxScrollY) {
            return false
        }
        return viewportScrollY <= topInsertLookaheadPx(viewportHeightPx)
    }

    /**
     * A negative viewport height gives a lookahead of 0.
     */
    private fun topInsertLookaheadPx(viewportHeightPx: Int): Int =
        (viewportHeightPx * TOP_INSERT_LOOKAHEAD_VIEWPORTS).coerceAtLeast(viewportHeightPx.coerceAtLeast(0))

    /**
     * Lower-bound search that returns the first line whose primary chapter equals chapterNumber,
     * or null when no line has it.
     */
    private fun firstLineIndexForChapter(chapterNumber: Int): Int? {
        if (lines.isEmpty()) {
            return null
        }
        var low = 0
        var high = lines.lastIndex
        var result: Int? = null
        while (low <= high) {
            val mid = (low + high) ushr 1
            when {
                lines[mid].primaryChapterNumber() < chapterNumber -> low = mid + 1
                lines[mid].primaryChapterNumber() > chapterNumber -> high = mid - 1
                else -> {
                    result = mid
                    high = mid - 1
                }
            }
        }
        return result
    }

    /**
     * A second search, started at the first match, finds the last line of the same chapter. A null
     * first match skips it.
     */
    private fun chapterLineIndexRange(chapterNumber: Int): IntRange? {
        val firstIndex = firstLineIndexForChapter(chapterNumber) ?: return null
        var low = firstIndex
        var high = lines.lastIndex
        var lastIndex = firstIndex
        while (low <= high) {
            val mid = (low + high) ushr 1
            when {
                lines[mid].primaryChapterNumber() < chapterNumber -> low = mid + 1
                lines[mid].primaryChapterNumber() > chapterNumber -> high = mid - 1
                else -> {
                    lastIndex = mid
                    low = mid + 1
                }
            }
        }
        return firstIndex..lastIndex
    }

    /**
     * Gives the last line whose block top lies above the viewport bottom, and falls back to
     * firstIndex when there is none or when firstIndex is already the last line.
     */
    private fun lastLineIndexAtOrBeforeViewportBottom(
        firstIndex: Int,
        viewportBottom: Int,
    ): Int {
        if (firstIndex >= lines.lastIndex) {
            return firstIndex
        }
        var low = firstIndex
        var high = lines.lastIndex
        var result = firstIndex
        while (low <= high) {
            val mid = (low + high) ushr 1
            if (lines[mid].blockTopPx() < viewportBottom) {
                result = mid
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return result
    }

    /**
     * Index 0 always starts at 0, whatever the first line's space before. A past-the-end index
     * starts at the content height.
     */
    private fun blockStartPxAt(index: Int): Int =
        when {
            index <= 0 -> 0
            index >= lines.size -> scrollContentHeightPx()
            else -> lines[index].blockTopPx()
        }

    /**
     * Stacks lines top to bottom, ignoring their incoming scrollY: each one sits below the
     * previous bottom plus its own space before. For example, starting at 300, lines with (space
     * 10, height 40) and (space 0, height 30) get scrollY 310 and 350 and end at 380.
     */
    private fun positionLines(
        sourceLines: List<BibleScrollLine>,
        startScrollY: Int = 0,
    ): List<BibleScrollLine> {
        var y = startScrollY
        return sourceLines.map { line ->
            y += line.verticalSpaceBeforePx
            val scrollY = y
            y = scrollY + line.heightPx
            line.copy(scrollY = scrollY)
        }
    }

    private fun repositionFromIndex(startIndex: Int) {
        if (startIndex >= lines.size) {
            return
        }
        // The restack starts from the current block top of the line at startIndex, so that line
        // keeps its block top.
        val startScrollY = blockStartPxAt(startIndex)
        val tailLines = lines.subList(startIndex, lines.size).toList()
        val repositionedTail = positionLines(tailLines, startScrollY = startScrollY)
        repositionedTail.forEachIndexed { index, line ->
            lines[startIndex + index] = line
        }
    }

    /**
     * Raises the space before a following chapter title line to at least [lineSpacingPx],
     * repositions the lines from there on and returns the resulting scroll compensation.
     */
    private fun ensureChapterTitleSpacingBeforeFollowing(
        followingLineIndex: Int,
        lineSpacingPx: Int,
        insertScrollY: Int,
        viewportScrollY: Int,
    ): Int {
        if (lineSpacingPx <= 0 || followingLineIndex >= lines.size) {
            return 0
        }
        val followingLine = lines[followingLineIndex]
        if (followingLine.kind != BibleContentWordKind.CHAPTER_TITLE) {
            return 0
        }
        if (followingLine.verticalSpaceBeforePx >= lineSpacingPx) {
            return 0
        }

        // The old scrollY is kept to measure how far the title moves.
        val oldFollowingScrollY = followingLine.scrollY
        // The block top stays fixed while the space before grows, so only the text moves down. For
        // example, with a block top of 1000, raising the space from 8 to 24 moves scrollY from
        // 1008 to 1024.
        lines[followingLineIndex] =
            followingLine.copy(
                verticalSpaceBeforePx = lineSpacingPx,
                scrollY = followingLine.blockTopPx() + lineSpacingPx,
            )
        // Restacks every later line so they shift by the same amount the title text moved.
        repositionFromIndex(followingLineIndex)
        // The added height equals the increase in space before, such as 16 in the example above.
        val addedHeightPx = lines[followingLineIndex].scrollY - oldFollowingScrollY
        return scrollCompensationForChapterPublish(
            insertScrollY = insertScrollY,
            viewportScrollY = viewportScrollY,
            addedHeightPx = addedHeightPx,
        )
    }
}
