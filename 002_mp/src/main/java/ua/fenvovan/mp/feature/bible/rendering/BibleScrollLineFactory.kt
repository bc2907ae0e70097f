/*
 * Lays out a chapter's content blocks as positioned scroll lines for a vertically scrolling Bible
 * text view. linesForChapterBlocks first works out each block's vertical space and moves that
 * space around annotation info groups. It can merge runs of plain verse blocks, then sends each
 * block to a layout path chosen by its kind: a single wrapped line for plain titles, greedy word
 * wrapping with splitting, carrying and justification for verse and annotation text, stacked
 * interlinear columns, or a centred grid for cross-references. Every path measures text through
 * BibleTextPrepareEngine and builds BibleScrollLine values with scrollY 0. Annotation padding and
 * then withScrollPositions run last to set the cumulative y offsets, so that order must stay.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.strong.strongNumberActivationHighlightSkipPrefix
import kotlin.jvm.internal.Ref

/**
 * The class has no fields; all working state lives in locals of each call, so one instance can lay
 * out any number of chapters one after another.
 */
class BibleScrollLineFactory {
    /**
     * Turns a chapter's blocks into lines whose scrollY values already run from the top of the
     * chapter. Any block's spacing, merging and layout depend only on the arguments, so calling it
     * twice with the same input gives equal lines.
     */
    fun linesForChapterBlocks(
        blocks: List<BibleContentBlock>,
        contentWidthPx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        leadingSpaceBeforePx: Int = 0,
        annotationGutterReserveForVerse: (Int, Int) -> Int = { _, _ -> 0 },
        leftDoubleQuoteIsClosing: Boolean = false,
        joinConsecutiveVerseBlocks: Boolean = false,
        justification: BibleTextJustification = BibleTextJustification.NONE,
        interlinear: Boolean = false,
    ): List<BibleScrollLine> {
        // A non-positive width or an empty chapter gives no lines, which also means no later step
        // ever sees a zero-width row.
        if (contentWidthPx <= 0 || blocks.isEmpty()) return emptyList()
        // Measuring a single space in subheading style, unwrapped, gives the height of one
        // subheading row; it is measured once per chapter and only used for the space after a
        // subheading.
        val subheadingRowHeightPx = textPrepareEngine
            .measure(
                text = " ",
                style = appearance.styleForKind(BibleContentWordKind.SUBHEADING),
                density = density,
                direction = TextDirection.LEFT_TO_RIGHT,
                maxWidthPx = Int.MAX_VALUE,
                softWrap = false,
            ).heightPx
        // Spacing is worked out for every block of the original list, before any merging, and each
        // block sees only the kind of the block just before it.
        val spacingBefore = blocks.mapIndexed { index, block ->
            verticalSpaceBeforePxForBlock(
                block = block,
                blockIndex = index,
                previousBlockKind = blocks.getOrNull(index - 1)?.kind,
                leadingSpaceBeforePx = leadingSpaceBeforePx,
                appearance = appearance,
                subheadingMeasuredRowHeightPx = subheadingRowHeightPx,
            )
        }
        // Must run before layout because it moves space between indexes; for example a preceding
        // comment group at index 3 and its verse at index 5 holding 24 px end up as 24 at index 3
        // and 0 at index 5.
        val verticalSpacesBeforePx = adjustAnnotationCommentAdjacentSpace(blocks, spacingBefore)
        val lines = mutableListOf<BibleScrollLine>()
        var blockIndex = 0
        while (blockIndex < blocks.size) {
            val block = blocks[blockIndex]
            // A merged verse run takes the space of its first block; the space worked out for the
            // blocks it swallows is never used.
            val verticalSpaceBeforePx = verticalSpacesBeforePx[blockIndex]
            // Adapts the verse-keyed gutter callback to the per-word form used by every layout
            // path.
            val annotationGutterReserveForWord = { word: BibleContentWord ->
                annotationGutterReserveForVerse(word.chapterNumber, word.verseNumber)
            }
            // Joining only starts at a non-indented verse-text block; the blocks after it join as
            // long as they neither start a paragraph nor force a new line. Example: verse blocks A
            // (paragraph start), B, C (paragraph start) give the run A,B and then a new run
            // starting at C.
            if (joinConsecutiveVerseBlocks && isContinuousVerseRunStart(block)) {
                // End is exclusive and at least one past the start, so the loop always moves
                // forward.
                val runEnd = continuousVerseRunEndExclusive(blocks, blockIndex)
                val verseRun = blocks.subList(blockIndex, runEnd)
                // A run of several verse blocks is wrapped as one block holding all their words
                val wrapBlock = if (verseRun.size == 1) {
                    // A run of one block is laid out as that block unchanged, keeping its perVerse
                    // flag.
                    verseRun.first()
                } else {
                    // The merged block keeps the first block's kind, indent and paragraph flags;
                    // perVerse is cleared and the words of all blocks follow one another in order,
                    // so they wrap as one paragraph.
                    verseRun.first().copy(perVerse = false, words = verseRun.flatMap { run -> run.words })
                }
                lines += linesForBlock(
                    block = wrapBlock,
                    contentWidthPx = contentWidthPx,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    annotationGutterReserveForWord = annotationGutterReserveForWord,
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                    justification = justification,
                    interlinear = interlinear,
                )
                // Skips every block the run consumed so none is laid out twice.
                blockIndex = runEnd
                continue
            }
            // Blocks outside a joined run, including every block when joining is off, are laid out
            // one by one.
            lines += linesForBlock(
                block = block,
                contentWidthPx = contentWidthPx,
                verticalSpaceBeforePx = verticalSpaceBeforePx,
                appearance = appearance,
                textPrepareEngine = textPrepareEngine,
                density = density,
                annotationGutterReserveForWord = annotationGutterReserveForWord,
                leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                justification = justification,
                interlinear = interlinear,
            )
            blockIndex++
        }
        // Padding goes first because it changes line heights and baselines, which
        // withScrollPositions then adds up into y offsets.
        return withScrollPositions(
            withAnnotationInfoBlockPadding(lines, appearance.annotationInfoIndentPx),
        )
    }

    /**
     * Starting a run needs only a non-indented verse-text block; paragraph flags do not matter for
     * the first block.
     */
    private fun isContinuousVerseRunStart(block: BibleContentBlock): Boolean =
        block.kind == BibleContentWordKind.VERSE_TEXT && !block.indent

    /**
     * A block can only extend a run if it also starts no paragraph and forces no new line, so
     * these flags always break a merge.
     */
    private fun isContinuousVerseRunFollowOn(block: BibleContentBlock): Boolean =
        isContinuousVerseRunStart(block) &&
            !block.paragraphStart &&
            !block.forceNewLine

    /**
     * Scans forward from the block after the start and stops at the first block that cannot extend
     * the run, or at the end of the list.
     */
    private fun continuousVerseRunEndExclusive(
        blocks: List<BibleContentBlock>,
        startIndex: Int,
    ): Int {
        var end = startIndex + 1
        while (end < blocks.size && isContinuousVerseRunFollowOn(blocks[end])) {
            end++
        }
        return end
    }

    /**
     * Pads the first line of each annotation info group at the top and its last line
     * at the bottom by [indentPx]; the baseline of the first line moves down with the
     * top padding. A single-line group gets both paddings. Inner lines are unchanged.
     */
    internal fun withAnnotationInfoBlockPadding(
        lines: List<BibleScrollLine>,
        indentPx: Int,
    ): List<BibleScrollLine> {
        // With no indent the same list object comes back untouched.
        if (indentPx <= 0 || lines.isEmpty()) return lines
        return lines.mapIndexed { index, line ->
            if (!line.isAnnotationInfoLine()) return@mapIndexed line
            // Neighbours are judged in the flat line list, so two lines of the same group split by
            // another line count as separate groups.
            val previous = lines.getOrNull(index - 1)
            val next = lines.getOrNull(index + 1)
            val isBlockStart = previous == null || !line.sameAnnotationInfoGroupAs(previous)
            val isBlockEnd = next == null || !line.sameAnnotationInfoGroupAs(next)
            // Inner lines of a group of three or more keep their size; only its edges grow.
            if (!isBlockStart && !isBlockEnd) return@mapIndexed line
            var heightPx = line.heightPx
            var baselineFromTopPx = line.baselineFromTopPx
            if (isBlockStart) {
                // Example with an indent of 8: a group's first line of height 40 and baseline 30
                // becomes 48 and 38, so the text moves down inside the added top band.
                heightPx += indentPx
                baselineFromTopPx += indentPx
            }
            // A single-line group is both start and end, so with an indent of 8 its height grows
            // by 16 while its baseline moves by only 8.
            if (isBlockEnd) heightPx += indentPx
            line.copy(heightPx = heightPx, baselineFromTopPx = baselineFromTopPx)
        }
    }

    /**
     * Each line's scrollY is the running total of all earlier spaces and heights plus its own
     * space before. Example: lines (space 10, height 40), (0, 40), (12, 30) get scrollY 10, 50 and
     * 102, and the content ends at 132. Any scrollY already on the lines is replaced.
     */
    fun withScrollPositions(lines: List<BibleScrollLine>): List<BibleScrollLine> {
        var currentY = 0
        return lines.map { line ->
            currentY += line.verticalSpaceBeforePx
            val positioned = line.copy(scrollY = currentY)
            currentY += line.heightPx
            positioned
        }
    }

    /**
     * The first matching branch wins, so the order of the checks decides the result. Headings and
     * annotation blocks use their fixed spacing even at index 0; only other kinds take
     * leadingSpaceBeforePx there.
     */
    internal fun verticalSpaceBeforePxForBlock(
        block: BibleContentBlock,
        blockIndex: Int,
        previousBlockKind: BibleContentWordKind?,
        leadingSpaceBeforePx: Int,
        appearance: BibleTextAppearance,
        subheadingMeasuredRowHeightPx: Int = 0,
    ): Int {
        // One ordinary line step, the fallback for most cases.
        val lineStep = appearance.lineSpacingPx
        return when (block.kind) {
            BibleContentWordKind.BOOK_NAME -> appearance.spaceBeforeBookTitlePx
            BibleContentWordKind.CHAPTER_TITLE -> appearance.spaceBeforeChapterTitlePx
            // Consecutive subheadings stack with no gap; only the first of a series gets the
            // subheading space.
            BibleContentWordKind.SUBHEADING -> if (previousBlockKind == BibleContentWordKind.SUBHEADING) {
                0
            } else {
                appearance.spaceBeforeSubheadingPx
            }
            // Category blocks always sit one line step below whatever precedes them.
            BibleContentWordKind.ANNOTATION_CATEGORY -> lineStep
            // The paragraph gap only between comment blocks where the block starts a
            // new paragraph; otherwise one line step.
            BibleContentWordKind.ANNOTATION_COMMENT ->
                if (
                    block.paragraphStart &&
                    previousBlockKind == BibleContentWordKind.ANNOTATION_COMMENT
                ) {
                    appearance.spaceBeforeParagraphPx
                } else {
                    lineStep
                }
            else -> when {
                // The leading space applies only to a first block that reaches this default
                // branch, such as a verse block opening the list.
                blockIndex == 0 -> leadingSpaceBeforePx
                // A verse block continuing a paragraph is glued to the previous block even if it
                // also carries a paragraph-start flag.
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    block.paragraphContinuation -> 0
                // Right after a chapter title, a verse block gets the paragraph or verse gap
                // depending on its own paragraph flag.
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    previousBlockKind == BibleContentWordKind.CHAPTER_TITLE -> if (block.paragraphStart) {
                    appearance.spaceBeforeParagraphPx
                } else {
                    appearance.spaceBeforeVersePx
                }
                // After a subheading, the gap comes from the appearance and depends on the
                // measured subheading row height.
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    previousBlockKind == BibleContentWordKind.SUBHEADING -> {
                    appearance.spaceAfterSubheadingPx(subheadingMeasuredRowHeightPx)
                }
                // Paragraph spacing applies only when the previous block is not a heading; after a
                // book name, which no earlier branch catches, a paragraph start falls through to
                // the checks below.
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    block.paragraphStart &&
                    previousBlockKind !in headingBlockKinds -> appearance.spaceBeforeParagraphPx
                // A verse block marked perVerse gets the verse gap; anything left gets one line
                // step.
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    block.perVerse -> appearance.spaceBeforeVersePx
                else -> lineStep
            }
        }
    }

    /**
     * Adjusts the space before annotation info groups that contain a comment.
     * A concluding group gets no space before it. For a preceding group, the space
     * before the following verse block moves to the group start and the verse block
     * gets none. Operates on index-aligned lists; if their sizes differ or they are
     * empty, [spaces] is returned unchanged.
     */
    internal fun adjustAnnotationCommentAdjacentSpace(
        blocks: List<BibleContentBlock>,
        spaces: List<Int>,
    ): List<Int> {
        // The lists must line up index by index; otherwise the spaces come back unchanged, and the
        // list passed in is returned as is.
        if (blocks.size != spaces.size || blocks.isEmpty()) return spaces
        // Working on a copy leaves the caller's list untouched.
        val result = spaces.toMutableList()
        var groupStart = 0
        while (groupStart < blocks.size) {
            val startBlock = blocks[groupStart]
            // Non-annotation blocks are stepped over one at a time.
            if (!isAnnotationInfoBlock(startBlock)) {
                groupStart++
                continue
            }
            // A group is a run of adjacent info blocks with the same annotation identity; a block
            // with no identity never matches, so it forms a group of one.
            val infoGroupId = annotationInfoIdOf(startBlock)
            var groupEnd = groupStart + 1
            while (groupEnd < blocks.size &&
                isAnnotationInfoBlock(blocks[groupEnd]) &&
                sameAnnotationInfoGroup(infoGroupId, blocks[groupEnd])
            ) {
                groupEnd++
            }
            // A group made only of category blocks keeps the spacing it has.
            val hasComment = (groupStart until groupEnd).any {
                blocks[it].kind == BibleContentWordKind.ANNOTATION_COMMENT
            }
            if (hasComment) {
                // Concluding group: attached directly to what it follows.
                if (isConcludingAnnotationInfoGroup(blocks, groupStart)) {
                    // A concluding group sits right under the verse it belongs to, with no gap
                    // before its first block.
                    result[groupStart] = 0
                } else {
                    // Preceding group: takes over the space of the verse block it precedes.
                    val followingVerseIndex =
                        followingVerseBlockIndex(blocks, fromIndex = groupEnd)
                    // The following verse block must carry the group's verse number, so a comment
                    // group is never joined to an unrelated verse.
                    if (followingVerseIndex != null &&
                        isPrecedingAnnotationInfoGroup(
                            blocks, followingVerseIndex, startBlock,
                        )
                    ) {
                        // Example: spaces group 0 and verse 18 become group 18 and verse 0; the
                        // gap now sits above the comment group and the comment sits directly on
                        // its verse.
                        result[groupStart] = result[followingVerseIndex]
                        result[followingVerseIndex] = 0
                    }
                }
            }
            // Scanning resumes after the group, so each block belongs to at most one group.
            groupStart = groupEnd
        }
        return result
    }

    private companion object {
        /**
         * Number of sub-column row slots, matching the slot values 0 to 5 given by
         * interlinearRowSlot.
         */
        const val INTERLINEAR_ROW_SLOT_COUNT = 6

        /**
         * Row index of explanation words in an interlinear line; the phrase always uses row 0.
         */
        const val INTERLINEAR_EXPLANATION_ROW = 1

        /**
         * Sub-column slot 0 is drawn at this row, so slot s lands on row s + 2 and the six slots
         * fill rows 2 to 7.
         */
        const val INTERLINEAR_FIRST_SLOT_ROW = 2

        const val HYPHEN = "-"

        /**
         * Counted over the span from the first letter to the last letter, so surrounding
         * punctuation does not count toward it.
         */
        const val MIN_HYPHENATED_WORD_LENGTH = 6

        /**
         * Only these kinds may be hyphenated; markers, numbers and references are never split by
         * the hyphenator.
         */
        val hyphenatableWordKinds = setOf(
            BibleContentWordKind.VERSE_TEXT,
            BibleContentWordKind.INSERTED_WORD,
            BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
            BibleContentWordKind.EMPHASIS,
            BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
            BibleContentWordKind.WORDS_OF_JESUS,
        )

        /**
         * A paragraph start right after any of these kinds gets no extra paragraph spacing.
         */
        val headingBlockKinds = setOf(
            BibleContentWordKind.BOOK_NAME,
            BibleContentWordKind.CHAPTER_TITLE,
            BibleContentWordKind.SUBHEADING,
        )

        /**
         * The annotation gutter widens the end side only for left-to-right text.
         */
        fun endPaddingFor(
            blockEndPaddingPx: Int,
            direction: TextDirection,
            gutterReservePx: Int,
        ): Int = blockEndPaddingPx + if (direction == TextDirection.LEFT_TO_RIGHT) gutterReservePx else 0

        /**
         * The gutter widens the start side only for right-to-left text; the result is clamped so
         * the row keeps at least one pixel.
         */
        fun startPaddingFor(
            direction: TextDirection,
            factory: BibleScrollLineFactory,
            contentWidthPx: Int,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            rowIndex: Int,
            gutterReservePx: Int,
        ): Int {
            val startExtra = if (direction == TextDirection.RIGHT_TO_LEFT) gutterReservePx else 0
            return factory.clampedStartPaddingPx(
                contentWidthPx = contentWidthPx,
                horizontalStartPaddingPx = factory.horizontalStartPaddingPx(block, rowIndex, appearance) + startExtra,
                horizontalEndPaddingPx = endPaddingFor(blockEndPaddingPx, direction, gutterReservePx),
            )
        }

        /**
         * Row width after both paddings, using the same gutter rule as the two helpers above.
         */
        fun rowWidthFor(
            factory: BibleScrollLineFactory,
            contentWidthPx: Int,
            direction: TextDirection,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            rowIndex: Int,
            gutterReservePx: Int,
        ): Int = factory.rowWidthPx(
            contentWidthPx = contentWidthPx,
            horizontalStartPaddingPx = startPaddingFor(direction, factory, contentWidthPx, block, appearance, blockEndPaddingPx, rowIndex, gutterReservePx),
            horizontalEndPaddingPx = endPaddingFor(blockEndPaddingPx, direction, gutterReservePx),
        )

        /**
         * Raises the row's gutter reserve before the remaining width is taken, so a word needing a
         * wider gutter narrows the row it joins; the item drops its inset if it is first and is
         * clamped to the width left.
         */
        fun placeOnCurrentRow(
            currentRow: Ref.ObjectRef<VerseMeasureRow>,
            annotationGutterReserveForWord: (BibleContentWord) -> Int,
            factory: BibleScrollLineFactory,
            contentWidthPx: Int,
            direction: TextDirection,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            item: VerseMeasureItem,
        ) {
            currentRow.element.gutterReservePx =
                maxOf(currentRow.element.gutterReservePx, annotationGutterReserveForWord(item.word))
            val insetItem =
                factory.withLeadingInsetForRow(item, currentRow.element.items.size).clampedToRemainingRowWidthPx(
                    rowWidthFor(
                        factory,
                        contentWidthPx,
                        direction,
                        block,
                        appearance,
                        blockEndPaddingPx,
                        currentRow.element.rowIndex,
                        currentRow.element.gutterReservePx,
                    ) - currentRow.element.widthPx,
                )
            currentRow.element.items.add(insetItem)
            currentRow.element.widthPx +=
                insetItem.leadingInsetPx + insetItem.widthPx + insetItem.trailingPaddingPx
        }

        fun splitToFitCurrentRow(
            justification: BibleTextJustification,
            currentRow: Ref.ObjectRef<VerseMeasureRow>,
            annotationGutterReserveForWord: (BibleContentWord) -> Int,
            factory: BibleScrollLineFactory,
            textPrepareEngine: BibleTextPrepareEngine,
            density: Density,
            contentWidthPx: Int,
            direction: TextDirection,
            block: BibleContentBlock,
            appearance: BibleTextAppearance,
            blockEndPaddingPx: Int,
            item: VerseMeasureItem,
        ): Pair<VerseMeasureItem, VerseMeasureItem>? {
            // Splitting happens only when the justification mode hyphenates; otherwise the caller
            // must carry or wrap.
            if (!justification.hyphenates) return null
            val rowGutterReservePx = maxOf(currentRow.element.gutterReservePx, annotationGutterReserveForWord(item.word))
            // The space left for the head is the row width less the width already used and the
            // leading inset the item would get at this spot.
            val availableForFirst =
                rowWidthFor(
                    factory,
                    contentWidthPx,
                    direction,
                    block,
                    appearance,
                    blockEndPaddingPx,
                    currentRow.element.rowIndex,
                    rowGutterReservePx,
                ) -
                    currentRow.element.widthPx -
                    factory.leadingInsetPxOnRow(item.leadingInsetPx, currentRow.element.items.size)
            return factory.splitItemToFit(item, availableForFirst, justification, textPrepareEngine, density)
        }

        /**
         * An empty row is dropped instead of stored, and the new row's index is the number of
         * stored rows, so row indexes stay dense.
         */
        fun startNextRow(
            currentRow: Ref.ObjectRef<VerseMeasureRow>,
            rows: MutableList<VerseMeasureRow>,
            gutterReservePx: Int,
        ) {
            if (currentRow.element.items.isNotEmpty()) rows += currentRow.element
            currentRow.element = VerseMeasureRow(rows.size)
            currentRow.element.gutterReservePx = gutterReservePx
        }
}

    /**
     * Picks a layout path by block kind. Kinds not listed take the verse wrapping path with
     * default quote handling and no justification, and their lines are tagged VERSE_TEXT.
     */
    private fun linesForBlock(
        block: BibleContentBlock,
        contentWidthPx: Int,
        verticalSpaceBeforePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        annotationGutterReserveForWord: (BibleContentWord) -> Int = { 0 },
        // Passed through to the word-wrap, interlinear and verse paths.
        leftDoubleQuoteIsClosing: Boolean = false,
        // Inter-word justification; only verse-text blocks consume it.
        justification: BibleTextJustification = BibleTextJustification.NONE,
        // When true, verse-text blocks are laid out by interlinearLinesForBlock.
        interlinear: Boolean = false,
    ): List<BibleScrollLine> {
        return when (block.kind) {
            BibleContentWordKind.BOOK_NAME,
            BibleContentWordKind.CHAPTER_TITLE -> {
                // A title carrying commentary hyperlinks goes through the word-wrap
                // path so each hyperlink word stays a word of its own; plain titles
                // stay a single wrapped line.
                val wordLevelTree = block.words.any {
                    it.kind == BibleContentWordKind.COMMENTARY_HYPERLINK
                }
                // The word path gives titles no annotation gutter and no justification.
                if (wordLevelTree) {
                wordWrappedLinesForBlock(
                    block = block,
                    contentWidthPx = contentWidthPx,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    lineKind = block.kind,
                    styleForWord = { word -> appearance.styleForKind(word.kind) },
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                )
                } else listOf(
                wrappedLineForBlock(
                    block = block,
                    contentWidthPx = contentWidthPx,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    horizontalStartPaddingPx = 0,
                    horizontalEndPaddingPx = 0,
                ),
            ) }
            BibleContentWordKind.SUBHEADING -> {
                // A subheading carrying CROSS_REFERENCE words uses the word-wrap path
                // so every reference word is its own link. Plain subheadings stay on
                // the single-line path.
                val containsHyperlinks = block.words.any {
                    it.kind == BibleContentWordKind.CROSS_REFERENCE
                }
                if (containsHyperlinks) {
                wordWrappedLinesForBlock(
                    block = block,
                    contentWidthPx = contentWidthPx,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    lineKind = BibleContentWordKind.SUBHEADING,
                    styleForWord = { word ->
                        appearance.styleForKind(
                            if (word.kind == BibleContentWordKind.CROSS_REFERENCE)
                                BibleContentWordKind.CROSS_REFERENCE
                            else BibleContentWordKind.SUBHEADING,
                        )
                    },
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                )
                } else {
                // Subheadings wrap at the shared block padding.
                val endPaddingPx = horizontalEndPaddingPx(
                    block = block,
                    appearance = appearance,
                )
                // The start padding is clamped so that at least one pixel of text width remains
                // between it and the end padding.
                val startPaddingPx = clampedStartPaddingPx(
                    contentWidthPx = contentWidthPx,
                    horizontalStartPaddingPx = horizontalStartPaddingPx(
                        block = block,
                        lineIndexInBlock = 0,
                        appearance = appearance,
                    ),
                    horizontalEndPaddingPx = endPaddingPx,
                )
                listOf(
                    wrappedLineForBlock(
                        block = block,
                        contentWidthPx = contentWidthPx,
                        verticalSpaceBeforePx = verticalSpaceBeforePx,
                        appearance = appearance,
                        textPrepareEngine = textPrepareEngine,
                        density = density,
                        horizontalStartPaddingPx = startPaddingPx,
                        horizontalEndPaddingPx = endPaddingPx,
                    ),
                )
                }
            }
            // Categories and comments share one path that wraps them with an annotation indent and
            // a marker gutter.
            BibleContentWordKind.ANNOTATION_CATEGORY,
            BibleContentWordKind.ANNOTATION_COMMENT -> annotationInfoLinesForBlock(
                block = block,
                contentWidthPx = contentWidthPx,
                verticalSpaceBeforePx = verticalSpaceBeforePx,
                appearance = appearance,
                textPrepareEngine = textPrepareEngine,
                density = density,
                annotationGutterReserveForWord = annotationGutterReserveForWord,
            )
            // The block's space goes only to the first grid row; later rows use the line spacing.
            BibleContentWordKind.CROSS_REFERENCE -> crossReferenceColumnLinesForBlock(
                block = block,
                contentWidthPx = contentWidthPx,
                firstLineGapBeforePx = verticalSpaceBeforePx,
                appearance = appearance,
                textPrepareEngine = textPrepareEngine,
                density = density,
            )
            // Interlinear layout ignores the justification setting.
            BibleContentWordKind.VERSE_TEXT -> if (interlinear) {
                interlinearLinesForBlock(
                    block = block,
                    maxWidthPx = contentWidthPx,
                    topSpacePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    gutterReserveFor = annotationGutterReserveForWord,
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                )
            } else {
                verseLinesForBlock(
                    block = block,
                    contentWidthPx = contentWidthPx,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    annotationGutterReserveForWord = annotationGutterReserveForWord,
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                    justification = justification,
                )
            }
            else -> verseLinesForBlock(
                block = block,
                contentWidthPx = contentWidthPx,
                verticalSpaceBeforePx = verticalSpaceBeforePx,
                appearance = appearance,
                textPrepareEngine = textPrepareEngine,
                density = density,
                annotationGutterReserveForWord = annotationGutterReserveForWord,
            )
        }
    }

    /**
     * Annotation info is not single-line like titles: it wraps inside
     * [contentWidthPx] through the word-wrap path.
     */
    private fun annotationInfoLinesForBlock(
        block: BibleContentBlock,
        contentWidthPx: Int,
        verticalSpaceBeforePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        annotationGutterReserveForWord: (BibleContentWord) -> Int = { 0 },
    ): List<BibleScrollLine> {
        val firstWord = block.words.firstOrNull()
        val direction = firstWord?.direction ?: TextDirection.LEFT_TO_RIGHT
        val style = appearance.styleForKind(block.kind)
        // all on an empty list is true, so a block with no words also lands here and gives one
        // empty line of zero height.
        val markerOnlyBlock = block.words.all { draftWord -> draftWord.text.isEmpty() }
        if (markerOnlyBlock) {
            // Marker words keep their text, kind and marker content but get zero position and
            // size, so they add nothing to the layout.
            val words = block.words.map { draftWord ->
                BibleScrollWord(
                    chapterNumber = draftWord.chapterNumber,
                    verseNumber = draftWord.verseNumber,
                    wordNumber = draftWord.wordNumber,
                    kind = draftWord.kind,
                    text = draftWord.text,
                    direction = draftWord.direction,
                    typography = draftWord.typography,
                    activationKinds = draftWord.activationKinds,
                    xPx = 0,
                    widthPx = 0,
                    baselineOffsetPx = 0,
                    heightPx = 0,
                    markerContent = draftWord.markerContent,
                )
            }
            // The zero-height line still carries the block's space before, so the spacing rules
            // work for marker-only blocks too.
            return listOf(
                BibleScrollLine(
                    kind = block.kind,
                    scrollY = 0,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    heightPx = 0,
                    words = words,
                    textAreaStartPx = 0,
                    textAreaWidthPx = contentWidthPx,
                ),
            )
        }
        // Width reserved for the marker gutter: one marker's width plus the
        // advance of an 'L' in this block's style and direction. Words without
        // a gutter reserve get nothing.
        val letterLSpacePx = textPrepareEngine.measure(
            text = "L",
            style = style,
            density = density,
            direction = direction,
            maxWidthPx = Int.MAX_VALUE,
        ).widthPx.coerceAtLeast(1)
        // The reserve is taken over the whole block, so every line of the block
        // gets the same gutter and the markers line up in one column.
        val markerSideReservePx = block.words.maxOf { draftWord ->
            if (annotationGutterReserveForWord.invoke(draftWord) <= 0) 0
            else appearance.annotationMarkerWidthPx + letterLSpacePx
        }
        // The gutter callback returns the block-wide reserve for every word, so each wrapped row
        // gets the same gutter. Example: a marker width of 20 and an 'L' of 9 give 29 px on every
        // row once any word asks for a reserve.
        return wordWrappedLinesForBlock(
            block = block,
            contentWidthPx = contentWidthPx,
            verticalSpaceBeforePx = verticalSpaceBeforePx,
            appearance = appearance,
            textPrepareEngine = textPrepareEngine,
            density = density,
            lineKind = block.kind,
            styleForWord = { word -> appearance.styleForKind(word.kind) },
            annotationGutterReserveForWord = { markerSideReservePx },
        )
    }

    /**
     * Lays out the whole block as one line: the word texts are joined with single spaces and
     * measured as one wrapped paragraph. Every word gets the same geometry, covering the whole
     * text area, and the line's height is the full measured height, covering as many visual lines
     * as the wrap produces.
     */
    private fun wrappedLineForBlock(
        block: BibleContentBlock,
        contentWidthPx: Int,
        verticalSpaceBeforePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        horizontalStartPaddingPx: Int,
        horizontalEndPaddingPx: Int,
    ): BibleScrollLine {
        val firstWord = block.words.firstOrNull()
        val direction = firstWord?.direction ?: TextDirection.LEFT_TO_RIGHT
        val text = block.words.joinToString(" ") { it.text }
        val style = appearance.styleForKind(block.kind)
        // At least one pixel, even when the paddings use up the whole width.
        val availableWidthPx = (contentWidthPx - horizontalStartPaddingPx - horizontalEndPaddingPx)
            .coerceAtLeast(1)
        val singleLineMeasurement = textPrepareEngine.measure(
            text = text,
            style = style,
            density = density,
            direction = direction,
            maxWidthPx = availableWidthPx,
            lineHeightRatio = appearance.lineHeightRatio,
        )
        val lineHeightPx = singleLineMeasurement.heightPx
        // For right-to-left text the end padding lies on the left, so it marks where the text area
        // begins.
        val textAreaStartPx = when (direction) {
            TextDirection.LEFT_TO_RIGHT -> horizontalStartPaddingPx
            TextDirection.RIGHT_TO_LEFT -> horizontalEndPaddingPx
        }
        val words = block.words.map { draftWord ->
            BibleScrollWord(
                chapterNumber = draftWord.chapterNumber,
                verseNumber = draftWord.verseNumber,
                wordNumber = draftWord.wordNumber,
                kind = draftWord.kind,
                text = draftWord.text,
                direction = draftWord.direction,
                typography = appearance.styleForKind(draftWord.kind),
                activationKinds = draftWord.activationKinds,
                xPx = textAreaStartPx,
                widthPx = availableWidthPx,
                baselineOffsetPx = singleLineMeasurement.firstBaselinePx.toInt(),
                heightPx = lineHeightPx,
                markerContent = draftWord.markerContent,
                attachedStrongNumbers = draftWord.attachedStrongNumbers,
                strongNumberTopic = draftWord.strongNumberTopic,
                activationHighlightLeadingSkipPx = 0,
                commentaryHyperlink = draftWord.commentaryHyperlink,
            )
        }
        // The joined text is kept as wrappedText so the full block text is on the line as well as
        // on its words.
        return BibleScrollLine(
            kind = block.kind,
            scrollY = 0,
            verticalSpaceBeforePx = verticalSpaceBeforePx,
            heightPx = lineHeightPx,
            words = words,
            wrappedText = text,
            textAreaStartPx = textAreaStartPx,
            textAreaWidthPx = availableWidthPx,
        )
    }

    /**
     * Verse wrapping with the line kind fixed to VERSE_TEXT and each word styled by its own kind.
     */
    private fun verseLinesForBlock(
        block: BibleContentBlock,
        contentWidthPx: Int,
        verticalSpaceBeforePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        annotationGutterReserveForWord: (BibleContentWord) -> Int = { 0 },
        // Passed from linesForBlock on to wordWrappedLinesForBlock.
        leftDoubleQuoteIsClosing: Boolean = false,
        // Inter-word justification for the verse lines.
        justification: BibleTextJustification = BibleTextJustification.NONE,
    ): List<BibleScrollLine> = wordWrappedLinesForBlock(
        block = block,
        contentWidthPx = contentWidthPx,
        verticalSpaceBeforePx = verticalSpaceBeforePx,
        appearance = appearance,
        textPrepareEngine = textPrepareEngine,
        density = density,
        lineKind = BibleContentWordKind.VERSE_TEXT,
        styleForWord = { word -> appearance.styleForKind(word.kind) },
        annotationGutterReserveForWord = annotationGutterReserveForWord,
        leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
        justification = justification,
    )

    /**
     * Wraps the words of [block] into rows that fit [contentWidthPx] and turns each row into a scroll line.
     * A word that does not fit is broken across rows when possible; otherwise the trailing items of the
     * current row are carried to the next row together with it.
     */
    private fun wordWrappedLinesForBlock(
        block: BibleContentBlock,
        contentWidthPx: Int,
        verticalSpaceBeforePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        lineKind: BibleContentWordKind,
        styleForWord: (BibleContentWord) -> BibleTextStyle,
        annotationGutterReserveForWord: (BibleContentWord) -> Int = { 0 },
        leftDoubleQuoteIsClosing: Boolean = false,
        justification: BibleTextJustification = BibleTextJustification.NONE,
    ): List<BibleScrollLine> {
        // The first word's direction applies to every row; an empty block makes no rows and gives
        // an empty list.
        val direction = block.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
        // End padding depends only on the block, so it is the same for every row; start padding
        // can differ for row 0.
        val blockEndPaddingPx = horizontalEndPaddingPx(block, appearance)
        val rows = mutableListOf<VerseMeasureRow>()
        // currentRow is replaced as rows finish, and the local functions below always read its
        // current value.
        var currentRow = VerseMeasureRow(rowIndex = 0)

        // The width available to the words of a row, after its paddings and annotation gutter.
        fun rowWidthFor(rowIndex: Int, gutterReservePx: Int): Int {
            // A left-to-right row keeps its annotation gutter on the start side.
            val endPaddingPx =
                if (direction == TextDirection.RIGHT_TO_LEFT) blockEndPaddingPx + gutterReservePx else blockEndPaddingPx
            // Clamped start padding: with width 300, end padding 20 and a start padding of 400,
            // the start becomes 279 and the row keeps one pixel.
            val startPaddingPx = clampedStartPaddingPx(
                contentWidthPx,
                horizontalStartPaddingPx(block, rowIndex, appearance) +
                    if (direction == TextDirection.LEFT_TO_RIGHT) gutterReservePx else 0,
                endPaddingPx,
            )
            return rowWidthPx(contentWidthPx, startPaddingPx, endPaddingPx)
        }

        // Padding on the right-hand side of a row; a right-to-left row keeps its annotation gutter there.
        fun endPaddingFor(gutterReservePx: Int): Int =
            if (direction == TextDirection.RIGHT_TO_LEFT) blockEndPaddingPx + gutterReservePx else blockEndPaddingPx

        // Padding on the left-hand side of a row: whatever the row width and the right-hand padding leave.
        fun startPaddingFor(rowIndex: Int, gutterReservePx: Int): Int =
            contentWidthPx - endPaddingFor(gutterReservePx) - rowWidthFor(rowIndex, gutterReservePx)

        // A word's leading inset is measured in the style of the word it follows.
        fun leadingInsetStyleFor(index: Int, wordStyle: BibleTextStyle): BibleTextStyle =
            block.words.getOrNull(index - 1)?.let(styleForWord) ?: wordStyle

        // The gutter reserve of a row only ever grows. The item loses its leading inset if it is
        // first on the row, and it is narrowed to the width left so that one overlong word cannot
        // widen the row.
        fun placeOnCurrentRow(item: VerseMeasureItem) {
            val gutterReservePx = maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(item.word))
            val placedItem = withLeadingInsetForRow(item, currentRow.items.size)
                .clampedToRemainingRowWidthPx(rowWidthFor(currentRow.rowIndex, gutterReservePx) - currentRow.widthPx)
            currentRow.gutterReservePx = gutterReservePx
            currentRow.items.add(placedItem)
            currentRow.widthPx += placedItem.leadingInsetPx + placedItem.widthPx + placedItem.trailingPaddingPx
        }

        // An empty row is discarded rather than stored, so an index is never given to a row
        // without items.
        fun startNextRow(gutterReservePx: Int) {
            if (currentRow.items.isNotEmpty()) rows += currentRow
            currentRow = VerseMeasureRow(rowIndex = rows.size, gutterReservePx = gutterReservePx)
        }

        // Breaks an item wider than a whole row into the part that still fits on the current row and the rest.
        fun splitToFitCurrentRow(item: VerseMeasureItem): Pair<VerseMeasureItem, VerseMeasureItem>? {
            // Only an item wider than a whole row is split here; one that just overflows the space
            // left returns null and is handled by carrying or by moving to a new row.
            val rowWidthPx = rowWidthFor(
                currentRow.rowIndex,
                maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(item.word)),
            )
            if (item.widthPx <= rowWidthPx) {
                return null
            }
            val availablePx = rowWidthPx - currentRow.widthPx -
                leadingInsetPxOnRow(item.leadingInsetPx, currentRow.items.size)
            // An item that is already a tail keeps its offset into the original word, so offsets
            // stay relative to the full word across repeated splits.
            val startInWord = item.part?.startInWord ?: 0
            // Tries the longest head first, shrinking one character at a time down to one. A cut
            // before a low surrogate is skipped, so a surrogate pair is never cut apart.
            for (length in item.text.length - 1 downTo 1) {
                if (item.text[length].isLowSurrogate()) {
                    continue
                }
                // The head is measured without trailing padding, since it ends the row.
                val head = measureVerseWord(
                    item.word, item.style, rowWidthPx, textPrepareEngine, density, 0,
                    item.text.substring(0, length), item.style,
                )
                // The first head that fits is used, so the split keeps as much of the word on the
                // current row as possible.
                if (head.widthPx <= availablePx) {
                    val tail = measureVerseWord(
                        item.word, item.style, rowWidthPx, textPrepareEngine, density, item.trailingPaddingPx,
                        item.text.substring(length), item.style,
                    )
                    // The head is marked as continuing; the tail keeps the continuation flag of
                    // the item being split, so a tail that is split again still marks its last
                    // piece correctly.
                    return head.copy(part = WordPart(item.text.substring(0, length), startInWord, true)) to
                        tail.copy(part = WordPart(item.text.substring(length), startInWord + length, item.part?.continuesOnNextRow ?: false))
                }
            }
            // No split when even a single character does not fit in the space left.
            return null
        }

        // Each word is measured once up front and then runs through the placing loop until it
        // lands on a row.
        block.words.forEachIndexed { index, word ->
            val nextWord = block.words.getOrNull(index + 1)
            val wordStyle = styleForWord(word)
            val spaceWidthPx = spaceWidthPx(wordStyle, word.direction, textPrepareEngine, density)
            // Trailing padding depends on the next word, so punctuation and markers can sit
            // against the word before them.
            val trailingPaddingPx = trailingPaddingPx(word, nextWord, appearance, spaceWidthPx, leftDoubleQuoteIsClosing)
            // The reserve the row would have if this word joined it; it narrows the width the word
            // is measured against.
            val prospectiveReservePx = maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(word))
            val rowWidthPx = rowWidthFor(currentRow.rowIndex, prospectiveReservePx)
            var pendingItem = measureVerseWord(
                word, wordStyle, rowWidthPx, textPrepareEngine, density, trailingPaddingPx,
                leadingInsetStyle = leadingInsetStyleFor(index, wordStyle),
            )
            // Carrying happens at most once per row; without this flag the carried items and the
            // pending word could overflow again and be carried endlessly.
            var carriedToThisRow = false
            // Each pass ends either by placing the item and breaking, or by a split or carry that
            // starts a new row and tries again.
            while (true) {
                // The first item on a row gets no leading inset, so the overflow test uses the
                // width the item would really take.
                val widthIfStayingOnRow = leadingInsetPxOnRow(pendingItem.leadingInsetPx, currentRow.items.size) +
                    pendingItem.widthPx + pendingItem.trailingPaddingPx
                // Recomputed on each pass because a new row may have a different index and gutter
                // than the one measured against.
                val currentRowWidthPx = rowWidthFor(
                    currentRow.rowIndex,
                    maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(word)),
                )
                // An item that fits without overflow goes straight to placing.
                if (currentRow.widthPx + widthIfStayingOnRow > currentRowWidthPx) {
                    val split = splitToFitCurrentRow(pendingItem)
                    if (split != null) {
                        // The head fills the current row; the tail then goes round the loop on a
                        // new row and may be split again.
                        placeOnCurrentRow(split.first)
                        startNextRow(annotationGutterReserveForWord(word))
                        pendingItem = split.second
                        // The new row has not been carried to yet.
                        carriedToThisRow = false
                        continue
                    }
                    // Carry the row's trailing items over so the pending word does not start a row alone;
                    // this is done once per row to avoid carrying back and forth.
                    if (currentRow.items.isNotEmpty() && !carriedToThisRow) {
                        // Returns the trailing items that must move with the pending word; an
                        // empty list means nothing moves and the pending word is simply placed.
                        var carriedItems = itemsToCarryToNextRow(currentRow.items, word, leftDoubleQuoteIsClosing)
                        // Items come off the end of the row one by one, and the row width drops by
                        // the full width each one used.
                        repeat(carriedItems.size) {
                            val removed = currentRow.items.removeAt(currentRow.items.lastIndex)
                            currentRow.widthPx -= removed.leadingInsetPx + removed.widthPx + removed.trailingPaddingPx
                        }
                        // A single carried item that is itself wider than a row is split, so its
                        // head stays on the current row and only the tail moves.
                        val carriedSplit = carriedItems.singleOrNull()?.let { carried -> splitToFitCurrentRow(carried) }
                        if (carriedSplit != null) {
                            placeOnCurrentRow(carriedSplit.first)
                            carriedItems = listOf(carriedSplit.second)
                        }
                        // The new row's gutter is the widest reserve among the pending word and
                        // everything carried with it.
                        startNextRow(
                            carriedItems.fold(annotationGutterReserveForWord(word)) { reservePx, carried ->
                                maxOf(reservePx, annotationGutterReserveForWord(carried.word))
                            },
                        )
                        // Carried items are measured again against the new row's width, keeping
                        // their split text; only the first item on the row drops its inset.
                        val continuationRowWidthPx = rowWidthFor(currentRow.rowIndex, currentRow.gutterReservePx)
                        carriedItems.forEach { carried ->
                            val carriedStyle = styleForWord(carried.word)
                            val carriedIndex = block.words.indexOf(carried.word)
                            val carriedMeasureItem = measureVerseWord(
                                carried.word, carriedStyle, continuationRowWidthPx, textPrepareEngine, density,
                                carried.trailingPaddingPx, carried.text,
                                if (carriedIndex >= 0) leadingInsetStyleFor(carriedIndex, carriedStyle) else carriedStyle,
                            ).copy(part = carried.part)
                                .let { withLeadingInsetForRow(it, currentRow.items.size) }
                                .clampedToRemainingRowWidthPx(continuationRowWidthPx - currentRow.widthPx)
                            currentRow.items.add(carriedMeasureItem)
                            currentRow.widthPx += carriedMeasureItem.leadingInsetPx +
                                carriedMeasureItem.widthPx + carriedMeasureItem.trailingPaddingPx
                        }
                        // The loop then checks the pending word against the new row with the
                        // carried items already on it.
                        carriedToThisRow = true
                        continue
                    }
                }
                // Reached when the item fits, or when it cannot be split and this row has already
                // been carried to or is empty; placing then narrows it to the width left.
                placeOnCurrentRow(pendingItem)
                break
            }
        }
        // The last row is only kept if it has items.
        if (currentRow.items.isNotEmpty()) {
            rows += currentRow
        }

        return rows.mapIndexed { rowIndex, row ->
            val startPaddingPx = startPaddingFor(row.rowIndex, row.gutterReservePx)
            val endPaddingPx = endPaddingFor(row.gutterReservePx)
            // Superscripts do not set the row's baseline unless the row holds nothing else.
            val referenceFirstBaselinePx = row.items
                .filter { !isSuperscriptKind(it.word.kind) }
                .maxOfOrNull { it.firstBaselinePx }
                ?: row.items.first().firstBaselinePx
            val wordLayouts = row.items.map { item ->
                val baselineOffsetPx = appearance.baselineOffsetPxForKind(
                    item.word.kind, item.firstBaselinePx, referenceFirstBaselinePx,
                )
                // Each word's baseline offset and height, which together set the row's baseline
                // and height.
                Triple(item, baselineOffsetPx, item.heightPx)
            }
            val (baselineFromTopPx, heightPx) = BibleScrollLine.layoutMetrics(
                wordLayouts.map { it.second },
                wordLayouts.map { it.third },
            )
            // The last row of a block is never stretched.
            val extraGapAfterPx = if (justification.justify && rowIndex < rows.lastIndex) {
                // Extra space for each gap, spread over the width the row was wrapped to.
                justifiedExtraGapsPx(row.items, rowWidthFor(row.rowIndex, row.gutterReservePx))
            } else {
                null
            }
            // Right-to-left rows start at the right edge, inside the end padding, and move
            // leftward.
            var xPx = when (direction) {
                TextDirection.LEFT_TO_RIGHT -> startPaddingPx
                TextDirection.RIGHT_TO_LEFT -> contentWidthPx - endPaddingPx
            }
            // Left to right, x moves forward by the inset before a word and by its width plus gap
            // after it. Example: start 16, width 50, padding 6 and extra 4 place the word at 16
            // and the next at 76. Right to left, x moves back by inset plus width before the word
            // and by the gap after it.
            val words = wordLayouts.mapIndexed { itemIndex, (item, baselineOffsetPx, wordHeightPx) ->
                val gapAfterPx = item.trailingPaddingPx + (extraGapAfterPx?.get(itemIndex) ?: 0)
                val widthPx = item.widthPx
                val leadingInsetPx = item.leadingInsetPx
                if (direction == TextDirection.LEFT_TO_RIGHT) {
                    xPx += leadingInsetPx
                } else {
                    xPx -= leadingInsetPx + widthPx
                }
                // A split item passes the full word text, its offset and its continuation flag, so
                // the pieces can be tied back to one word.
                val scrollWord = BibleScrollWord(
                    item.word.chapterNumber,
                    item.word.verseNumber,
                    item.word.wordNumber,
                    item.word.kind,
                    item.text,
                    item.word.direction,
                    item.style,
                    item.word.activationKinds,
                    xPx,
                    widthPx,
                    baselineOffsetPx,
                    wordHeightPx,
                    item.word.markerContent,
                    item.word.attachedStrongNumbers,
                    item.word.strongNumberTopic,
                    item.activationHighlightLeadingSkipPx,
                    item.word.commentaryHyperlink,
                    item.glyphsClippedToWidth,
                    item.part?.let { item.word.text },
                    item.part?.startInWord ?: 0,
                    item.part?.continuesOnNextRow ?: false,
                )
                if (direction == TextDirection.LEFT_TO_RIGHT) {
                    xPx += widthPx + gapAfterPx
                } else {
                    xPx -= gapAfterPx
                }
                scrollWord
            }
            // Left-to-right note runs inside right-to-left rows are reversed back into reading
            // order.
            val scrollWords = if (direction == TextDirection.RIGHT_TO_LEFT) {
                leftToRightExplanationRunsMirrored(words)
            } else {
                words
            }
            // Only the block's first row carries the space before; row heights go through the
            // appearance's line-height rule, and the text area width is at least one pixel.
            BibleScrollLine(
                lineKind,
                0,
                if (rowIndex == 0) verticalSpaceBeforePx else 0,
                appearance.lineHeightPxFor(heightPx),
                baselineFromTopPx,
                scrollWords,
                textAreaStartPx = startPaddingPx,
                textAreaWidthPx = (contentWidthPx - startPaddingPx - endPaddingPx).coerceAtLeast(1),
            )
        }
    }

    // Mirrors the positions of each run of consecutive left-to-right explanation words within the span the run occupies.
    private fun leftToRightExplanationRunsMirrored(words: List<BibleScrollWord>): List<BibleScrollWord> {
        // Only runs of two or more words change; a single word mirrored within its own span would
        // stay where it is.
        val mirrored = words.toMutableList()
        var index = 0
        while (index < words.size) {
            if (!isLeftToRightExplanation(words[index])) {
                index += 1
                continue
            }
            val start = index
            while (index + 1 < words.size && isLeftToRightExplanation(words[index + 1])) {
                index += 1
            }
            if (index > start) {
                val run = words.subList(start, index + 1)
                // The span covers the run's leftmost start to its rightmost end, whatever order
                // the words were placed in.
                val runStart = run.minOf(BibleScrollWord::xPx)
                val runEnd = run.maxOf { it.xPx + it.widthPx }
                for (runIndex in start..index) {
                    val word = words[runIndex]
                    // Each word is reflected inside the span. Example: words at 100 and 60, each
                    // 30 wide, give a span of 60 to 130; the first moves to 60 and the second to
                    // 100, so the two swap places.
                    mirrored[runIndex] = word.copy(xPx = runStart + runEnd - word.xPx - word.widthPx)
                }
            }
            index += 1
        }
        return mirrored
    }

    private fun interlinearLinesForBlock(
        block: BibleContentBlock,
        maxWidthPx: Int,
        topSpacePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        gutterReserveFor: (BibleContentWord) -> Int = { 0 },
        leftDoubleQuoteIsClosing: Boolean = false
    ): List<BibleScrollLine> {
        // An empty block gives no lines, which also keeps the reads of the first word and the
        // maximum reserve below from failing.
        if (block.words.isEmpty()) return emptyList()
        val direction = block.words.first().direction
        val endPaddingPx = horizontalEndPaddingPx(block, appearance)
        // One gutter reserve covers the whole block, taken from the widest reserve any word asks
        // for.
        val gutterReservePx = block.words.maxOf(gutterReserveFor)
        val columnGapPx = appearance.interlinearHorizontalSpacePx
        val rowGapPx = appearance.interlinearVerticalSpacePx
        // Sub-columns are spaced by the width of one space in the strong-number style.
        val subColumnGapPx = spaceWidthPx(
            appearance.styleForKind(BibleContentWordKind.INTERLINEAR_STRONG_NUMBER),
            direction,
            textPrepareEngine,
            density
        )
        // Columns are built from the words and then measured, and a wide column may be split into
        // several. They are measured against the width of a non-first line, so the first-line
        // indent plays no part in splitting.
        val columns = interlinearColumnsForWords(block.words, leftDoubleQuoteIsClosing)
            .flatMap { column ->
                measuredInterlinearColumns(
                    column = column,
                    maxLinePx = lineWidthFor(maxWidthPx, block, appearance, direction, gutterReservePx, endPaddingPx, 1),
                    innerGapPx = subColumnGapPx,
                    appearance = appearance,
                    prepareEngine = textPrepareEngine,
                    density = density,
                    treatLeftDoubleQuoteAsClosing = leftDoubleQuoteIsClosing
                )
            }

        val laidOutLines = mutableListOf<List<InterlinearColumn>>()
        var lineColumns = mutableListOf<InterlinearColumn>()
        var lineWidth = 0
        // Columns are packed onto lines greedily, left to right in reading order.
        for (column in columns) {
            val gap = if (lineColumns.isEmpty()) 0 else columnGapPx
            // A verse-number column always sits alone: it starts a new line, and so does whatever
            // follows it.
            val startsNewLine = lineColumns.isNotEmpty() && (
                column.isVerseNumber ||
                    lineColumns.last().isVerseNumber ||
                    lineWidth + gap + column.widthPx >
                    lineWidthFor(maxWidthPx, block, appearance, direction, gutterReservePx, endPaddingPx, laidOutLines.size)
                )
            if (startsNewLine) {
                laidOutLines.add(lineColumns)
                lineColumns = mutableListOf()
                lineWidth = 0
            }
            // The column gap is added only between columns, never before the first one on a line.
            lineWidth += if (lineColumns.isEmpty()) 0 else gap
            lineWidth += column.widthPx
            lineColumns.add(column)
        }
        // The last partly filled line is kept.
        if (lineColumns.isNotEmpty()) laidOutLines.add(lineColumns)

        val leftToRight = direction == TextDirection.LEFT_TO_RIGHT
        return laidOutLines.mapIndexed { lineIndex, columns ->
            val lineStartPx = startPaddingFor(maxWidthPx, block, appearance, direction, gutterReservePx, endPaddingPx, lineIndex)
            // Eight rows: 0 is the phrase, 1 the explanation, and 2 to 7 the six sub-column slots.
            val rowItems = (0 until 8).map { row ->
                columns.flatMap { it.itemsInRow(row) }
            }
            // Each row's baseline is the deepest first baseline among its items; an empty row gets
            // 0.
            val rowBaselinePx = rowItems.map { items -> items.maxOfOrNull { it.firstBaselinePx.toInt() } ?: 0 }
            val rowHeightPx = rowItems.map { items ->
                appearance.lineHeightPxFor(items.maxOfOrNull { it.heightPx } ?: 0)
            }
            // Running tops from each row's height; the last value is the line's total height.
            // Example: heights 30, 20 and then empty rows give tops starting 0, 30, 50.
            val rowTopPx = rowHeightPx.runningFold(0) { top, height -> top + height }
            // The phrase row's baseline serves as the line baseline, and all word offsets are
            // measured from it.
            val firstBaselinePx = rowBaselinePx.first()
            var columnCursorPx = if (leftToRight) {
                lineStartPx
            } else {
                // Right-to-left columns start from the right edge inside the end padding.
                maxWidthPx - lineEndPaddingPx(endPaddingPx, direction, gutterReservePx)
            }
            val words = mutableListOf<BibleScrollWord>()

            columns.forEachIndexed { columnIndex, column ->
                if (columnIndex > 0) columnCursorPx += if (leftToRight) columnGapPx else -columnGapPx
                val columnStartPx = if (leftToRight) columnCursorPx else columnCursorPx - column.widthPx
                columnCursorPx += if (leftToRight) column.widthPx else -column.widthPx
                // The reading-side edge of the column: its left side for left-to-right text, its
                // right side for right-to-left text.
                val subColumnEdgePx = if (leftToRight) columnStartPx else columnStartPx + column.widthPx
                var cursorPx = subColumnEdgePx
                val columnWords = mutableListOf<BibleScrollWord>()
                // All items of one sub-column share its x, and the cursor then moves past the
                // sub-column's width plus the gap.
                column.subColumns.forEach { subColumn ->
                    subColumn.items.forEach { (row, item) ->
                        val itemStartPx = if (leftToRight) cursorPx else cursorPx - item.widthPx
                        // Rows 0 and 1 hold the phrase and the explanation; sub-column rows follow them.
                        columnWords.add(scrollWordAt(rowTopPx, rowBaselinePx, firstBaselinePx, item, itemStartPx, row + INTERLINEAR_FIRST_SLOT_ROW))
                    }
                    val advance = subColumn.widthPx + subColumnGapPx
                    cursorPx += if (leftToRight) advance else -advance
                }
                // Phrase and explanation rows start at the same reading edge as the sub-columns.
                words.addAll(runWords(leftToRight, subColumnEdgePx, rowTopPx, rowBaselinePx, firstBaselinePx, column.phrase, 0))
                words.addAll(runWords(leftToRight, subColumnEdgePx, rowTopPx, rowBaselinePx, firstBaselinePx, column.explanation, INTERLINEAR_EXPLANATION_ROW))
                words.addAll(columnWords)
            }

            BibleScrollLine(
                kind = BibleContentWordKind.VERSE_TEXT,
                scrollY = 0,
                verticalSpaceBeforePx = when {
                    // The first line gets the block's space on top of the usual row gap.
                    lineIndex == 0 -> rowGapPx + topSpacePx
                    // A line following a verse-number-only line gets no gap, so the number sits
                    // tight against the text after it.
                    laidOutLines[lineIndex - 1].singleOrNull()?.isVerseNumber == true -> 0
                    else -> rowGapPx
                },
                heightPx = rowTopPx.last(),
                baselineFromTopPx = firstBaselinePx,
                words = words,
                textAreaStartPx = lineStartPx,
                textAreaWidthPx = (maxWidthPx -
                    lineStartPx -
                    lineEndPaddingPx(endPaddingPx, direction, gutterReservePx)
                    ).coerceAtLeast(1),
                interlinear = true
            )
        }
    }

    /**
     * Groups a verse's words into interlinear columns. Each column holds a phrase, explanation
     * words and sub-columns, and each sub-column maps row slots to words. Words are read in order,
     * and each rule decides whether the word opens a new column or joins the one being built.
     */
    internal fun interlinearColumnsForWords(
        words: List<BibleContentWord>,
        leftDoubleQuoteIsClosing: Boolean = false,
    ): List<InterlinearWordColumn> {
        val columns = mutableListOf<InterlinearWordColumn>()
        var phrase = mutableListOf<BibleContentWord>()
        var explanation = mutableListOf<BibleContentWord>()
        var subColumns = mutableListOf<MutableMap<Int, BibleContentWord>>()

        // Emits the collected phrase, explanation and sub-columns as one column and starts a new one.
        fun closeColumn() {
            // Closing an empty column does nothing, so repeated closes never produce empty
            // columns.
            if (phrase.isEmpty() && explanation.isEmpty() && subColumns.isEmpty()) return
            columns += InterlinearWordColumn(phrase, explanation, subColumns)
            phrase = mutableListOf()
            explanation = mutableListOf()
            subColumns = mutableListOf()
        }

        words.forEach { word ->
            val slot = interlinearRowSlot(word.kind)
            when {
                // A verse number always ends up alone in its own column, closing whatever came
                // before it.
                word.kind == BibleContentWordKind.VERSE_NUMBER -> {
                    closeColumn()
                    phrase.add(word)
                    closeColumn()
                }
                // Explanation words always join the column being built.
                word.kind == BibleContentWordKind.INTERLINEAR_EXPLANATION -> explanation.add(word)
                // Neighbouring cross-references share one column; one arriving after other content
                // starts a new column.
                word.kind == BibleContentWordKind.CROSS_REFERENCE -> {
                    if (
                        subColumns.isNotEmpty() ||
                        explanation.isNotEmpty() ||
                        phrase.any { it.kind != BibleContentWordKind.CROSS_REFERENCE }
                    ) {
                        closeColumn()
                    }
                    phrase.add(word)
                }
                // Slot words stack below the phrase. Example: lexeme 0, transliteration 1 and
                // Strong number 4 form one sub-column; a following lexeme 0 starts another.
                slot != null -> {
                    val current = subColumns.lastOrNull()
                    // A row slot that is already taken (or a lower one) starts a new sub-column.
                    if (current != null && current.keys.none { it >= slot }) {
                        current[slot] = word
                    } else {
                        subColumns.add(mutableMapOf(slot to word))
                    }
                }
                // Markers always stay with the current phrase.
                isMarkerKind(word.kind) -> phrase.add(word)
                // Punctuation joins a phrase that already has words, so a closing mark stays with
                // its word.
                phrase.isNotEmpty() &&
                    BibleTextPunctuation.isPunctuationAfterWord(word.text.trim(), leftDoubleQuoteIsClosing) ->
                    phrase.add(word)
                else -> {
                    // A plain word starts a new column once the current one has sub-columns,
                    // explanation, a cross-reference or a word with attached Strong numbers;
                    // otherwise it joins the phrase, so neighbouring plain words share a column.
                    if (
                        subColumns.isNotEmpty() ||
                        explanation.isNotEmpty() ||
                        phrase.any {
                            it.kind == BibleContentWordKind.CROSS_REFERENCE || !it.attachedStrongNumbers.isNullOrBlank()
                        }
                    ) {
                        closeColumn()
                    }
                    phrase.add(word)
                }
            }
        }
        // The last column being built is emitted too.
        closeColumn()
        return columns
    }

    // Row index of an interlinear line below the word, or null for words that are not interlinear rows.
    private fun interlinearRowSlot(kind: BibleContentWordKind): Int? =
        when (kind) {
            BibleContentWordKind.INTERLINEAR_LEXEME -> 0
            BibleContentWordKind.INTERLINEAR_TRANSLITERATION -> 1
            BibleContentWordKind.INTERLINEAR_PRONUNCIATION -> 2
            BibleContentWordKind.INTERLINEAR_SHORT_DEFINITION -> 3
            BibleContentWordKind.INTERLINEAR_STRONG_NUMBER -> 4
            // Both morphology kinds share slot 5, the last row of a sub-column.
            BibleContentWordKind.MORPHOLOGY,
            BibleContentWordKind.INTERLINEAR_MORPHOLOGY,
            -> 5
            else -> null
        }

    private fun measuredInterlinearColumns(
        column: InterlinearWordColumn,
        maxLinePx: Int,
        innerGapPx: Int,
        appearance: BibleTextAppearance,
        prepareEngine: BibleTextPrepareEngine,
        density: Density,
        treatLeftDoubleQuoteAsClosing: Boolean,
    ): List<InterlinearColumn> {
        // Measures a run of words; a word followed by attached punctuation keeps no trailing gap.
        fun measuredRun(words: List<BibleContentWord>): List<VerseMeasureItem> =
            words.mapIndexed { index, word ->
                val nextWord = words.getOrNull(index + 1)
                // Each word gets its own kind's style, so the phrase row can mix styles.
                val style = appearance.styleForKind(word.kind)
                // The last word of a run gets no trailing gap, so the run's width ends at its last
                // glyph.
                val paddingPx = if (nextWord == null) {
                    0
                } else {
                    trailingPaddingPx(
                        word,
                        nextWord,
                        appearance,
                        spaceWidthPx(style, word.direction, prepareEngine, density),
                        treatLeftDoubleQuoteAsClosing,
                    )
                }
                val item =
                    measureVerseWord(word, style, maxLinePx, prepareEngine, density, paddingPx)
                // Punctuation that follows sits flush against the word, whatever trailingPaddingPx
                // returned.
                if (
                    nextWord != null &&
                    BibleTextPunctuation.isPunctuationAfterWord(nextWord.text.trim(), treatLeftDoubleQuoteAsClosing)
                ) {
                    item.copy(trailingPaddingPx = 0)
                } else {
                    item
                }
            }

        val phraseItems = measuredRun(column.phrase)
        val explanationItems = measuredRun(column.explanation)
        // The explanation is broken into chunks no wider than a line; only the first stays with
        // the column, and the others become columns of explanation only, placed after it.
        val explanationChunks = InterlinearColumn.runChunks(explanationItems, maxLinePx)
        val firstExplanationChunk = explanationChunks.firstOrNull().orEmpty()
        val explanationOnlyColumns =
            explanationChunks
                .drop(1)
                .map { chunk -> InterlinearColumn(emptyList(), chunk, emptyList(), 0) }
        val subColumns =
            column.subColumns.map { rowWords ->
                InterlinearSubColumn(
                    rowWords.mapValues { (_, word) ->
                        val style = appearance.styleForKind(word.kind)
                        measureVerseWord(word, style, maxLinePx, prepareEngine, density, 0)
                    },
                )
            }
        val fitted =
            InterlinearColumn(
                phraseItems,
                firstExplanationChunk,
                subColumns,
                innerGapPx,
            )
        // A column that fits, or one with at most one phrase word, is kept whole; a single word is
        // never split across columns.
        if (fitted.widthPx <= maxLinePx || phraseItems.size <= 1) {
            return listOf(fitted) + explanationOnlyColumns
        }
        // Punctuation after a word joins that word's group, so it never becomes its own column.
        val wordGroups = mutableListOf<MutableList<VerseMeasureItem>>()
        phraseItems.forEach { item ->
            val previousGroup = wordGroups.lastOrNull()
            if (
                previousGroup != null &&
                BibleTextPunctuation.isPunctuationAfterWord(item.word.text.trim(), treatLeftDoubleQuoteAsClosing)
            ) {
                previousGroup += item
            } else {
                wordGroups += mutableListOf(item)
            }
        }
        // Each word group gets its own column; only the last one keeps the explanation and
        // sub-columns. Example: a phrase "in the beginning ," too wide for a line becomes [in],
        // [the] and [beginning ,], with the interlinear rows under the last.
        val wordColumns =
            wordGroups.mapIndexed { index, group ->
                val isLastWordGroup = index == wordGroups.lastIndex
                val groupItems =
                    group.mapIndexed { itemIndex, item ->
                        if (itemIndex == group.lastIndex) {
                            // The last item of each group loses its trailing gap, since the column
                            // gap now separates groups.
                            item.copy(trailingPaddingPx = 0)
                        } else {
                            item
                        }
                    }
                InterlinearColumn(
                    groupItems,
                    if (isLastWordGroup) firstExplanationChunk else emptyList(),
                    if (isLastWordGroup) subColumns else emptyList(),
                    innerGapPx,
                )
            }
        return wordColumns + explanationOnlyColumns
    }

    /**
     * Builds a positioned word for an interlinear row; yPx goes into the baseline-offset position,
     * as an offset from the line's baseline.
     */
    private fun interlinearScrollWord(
        item: VerseMeasureItem,
        xPx: Int,
        yPx: Int,
    ): BibleScrollWord =
        BibleScrollWord(
            item.word.chapterNumber,
            item.word.verseNumber,
            item.word.wordNumber,
            item.word.kind,
            item.text,
            item.word.direction,
            item.style,
            item.word.activationKinds,
            xPx,
            item.widthPx,
            yPx,
            item.heightPx,
            item.word.markerContent,
            item.word.attachedStrongNumbers,
            item.word.strongNumberTopic,
            item.activationHighlightLeadingSkipPx,
            item.word.commentaryHyperlink,
        )

    /**
     * Walks back from the end of the row while each item cannot be parted from the word after it,
     * starting from the pending word.
     */
    private fun itemsToCarryToNextRow(
        rowItems: List<VerseMeasureItem>,
        nextWord: BibleContentWord,
        treatLeftDoubleQuoteAsClosing: Boolean,
    ): List<VerseMeasureItem> {
        val last = rowItems.lastOrNull() ?: return emptyList()
        // A verse number at the end of a row always moves on with the pending word, so it never
        // ends a row alone.
        if (last.word.kind == BibleContentWordKind.VERSE_NUMBER) return listOf(last)
        var firstCarriedIndex = rowItems.size
        var following = nextWord
        while (firstCarriedIndex > 0) {
            val candidate = rowItems[firstCarriedIndex - 1]
            if (!isInseparablePair(candidate, following, treatLeftDoubleQuoteAsClosing)) break
            firstCarriedIndex -= 1
            following = candidate.word
        }
        // If every item would have to move, nothing moves, so the row is never emptied and the
        // pending word is placed on it instead.
        return if (firstCarriedIndex == 0) {
            emptyList()
        } else {
            // Example: a row ending "word", footnote marker, with "," pending: if "," counts as
            // punctuation after a word, the marker must go with it, and "word" must go with the
            // marker, so both move.
            rowItems.subList(firstCarriedIndex, rowItems.size).toList()
        }
    }

    /**
     * Order matters: a verse number never binds forward, and superscripts and footnote markers
     * always bind to the word before them.
     */
    private fun isInseparablePair(
        previous: VerseMeasureItem,
        following: BibleContentWord,
        treatLeftDoubleQuoteAsClosing: Boolean,
    ): Boolean =
        when {
            previous.word.kind == BibleContentWordKind.VERSE_NUMBER -> false
            following.kind == BibleContentWordKind.STRONG_NUMBER ||
                following.kind == BibleContentWordKind.MORPHOLOGY ||
                following.kind == BibleContentWordKind.FOOTNOTE_MARKER -> true
            // A real gap after the previous item, or a marker following, makes a point where the
            // row can break.
            previous.trailingPaddingPx != 0 || isMarkerKind(following.kind) -> false
            else -> {
                // With no gap between them, the two are bound if the follower is closing
                // punctuation or the previous one is opening punctuation.
                BibleTextPunctuation.isPunctuationAfterWord(following.text, treatLeftDoubleQuoteAsClosing) ||
                    BibleTextPunctuation.isPunctuationBeforeWord(
                        previous.word.text,
                        treatLeftDoubleQuoteAsClosing,
                    )
            }
        }

    /**
     * Lays cross-references out as a grid of equal-width columns with each item centred in its
     * cell; rows fill in order and the last row may be partly empty.
     */
    private fun crossReferenceColumnLinesForBlock(
        block: BibleContentBlock,
        contentWidthPx: Int,
        firstLineGapBeforePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
    ): List<BibleScrollLine> {
        if (block.words.isEmpty() || contentWidthPx <= 0) return emptyList()
        val direction = block.words.first().direction
        // Each reference uses its own typography, not a style from the appearance.
        val measured = block.words.map { word ->
            measureVerseWord(
                word = word,
                style = word.typography,
                rowWidthPx = contentWidthPx,
                textPrepareEngine = textPrepareEngine,
                density = density,
                trailingPaddingPx = 0,
            )
        }
        val crossReferenceSpacePx = crossReferenceSpaceBeforeAndAfterPx(
            style = measured.first().style,
            textPrepareEngine = textPrepareEngine,
            density = density,
            direction = direction,
        )
        // Every cell is as wide as the widest item plus its surrounding space, and at least one
        // pixel.
        val cellWidthPx = measured.maxOf { it.widthPx + crossReferenceSpacePx }.coerceAtLeast(1)
        // Example: width 300 and cells of 60 give 5 columns; with only 3 items that drops to 3
        // columns of 100 px each.
        var columnCount = (contentWidthPx / cellWidthPx).coerceAtLeast(1)
        if (columnCount > measured.size) columnCount = measured.size
        val columnWidthPx = contentWidthPx / columnCount
        // Capacity is the number of rows, rounded up.
        val rowLines = ArrayList<BibleScrollLine>((measured.size + columnCount - 1) / columnCount)
        var index = 0

        while (index < measured.size) {
            val rowEnd = minOf(index + columnCount, measured.size)
            val rowItems = measured.subList(index, rowEnd)
            // The deepest first baseline in the row is the reference, so mixed styles share one
            // baseline.
            val maxFirstBaseline = rowItems.maxOf { it.firstBaselinePx }
            val wordMetrics = rowItems.map { item ->
                val baselineFromTop = appearance.baselineOffsetPxForKind(
                    kind = item.word.kind,
                    layoutFirstBaselinePx = item.firstBaselinePx,
                    referenceFirstBaselinePx = maxFirstBaseline,
                )
                Triple(item, baselineFromTop, item.heightPx)
            }
            val rowHeightPx: Int
            val baselineFromTopPx: Int
            BibleScrollLine.layoutMetrics(
                wordMetrics.map { (_, baselineFromTopPx) -> baselineFromTopPx },
                wordMetrics.map { (_, _, heightPx) -> heightPx },
            ).let { (baselineFromTop, totalHeight) ->
                baselineFromTopPx = baselineFromTop
                rowHeightPx = totalHeight
            }
            val scrollWords = wordMetrics.mapIndexed { columnIndex, (item, baselineFromTopPx, heightPx) ->
                val columnCenterPx = columnIndex * columnWidthPx + columnWidthPx / 2
                val xPx = when (direction) {
                    TextDirection.LEFT_TO_RIGHT -> columnCenterPx - item.widthPx / 2
                    TextDirection.RIGHT_TO_LEFT ->
                        contentWidthPx - (columnCenterPx + item.widthPx / 2)
                }
                BibleScrollWord(
                    chapterNumber = item.word.chapterNumber,
                    verseNumber = item.word.verseNumber,
                    wordNumber = item.word.wordNumber,
                    kind = item.word.kind,
                    text = item.word.text,
                    direction = item.word.direction,
                    typography = item.style,
                    activationKinds = item.word.activationKinds,
                    xPx = xPx.coerceAtLeast(0),
                    widthPx = item.widthPx,
                    baselineOffsetPx = baselineFromTopPx,
                    heightPx = heightPx,
                    markerContent = item.word.markerContent,
                    attachedStrongNumbers = item.word.attachedStrongNumbers,
                    strongNumberTopic = item.word.strongNumberTopic,
                    activationHighlightLeadingSkipPx = item.activationHighlightLeadingSkipPx,
                    commentaryHyperlink = item.word.commentaryHyperlink,
                    glyphsClippedToWidth = item.glyphsClippedToWidth,
                )
            }
            rowLines.add(
                BibleScrollLine(
                    kind = BibleContentWordKind.CROSS_REFERENCE,
                    scrollY = 0,
                    verticalSpaceBeforePx = if (rowLines.isEmpty()) firstLineGapBeforePx else appearance.lineSpacingPx,
                    heightPx = appearance.lineHeightPxFor(rowHeightPx),
                    baselineFromTopPx = baselineFromTopPx,
                    words = scrollWords,
                    textAreaStartPx = 0,
                    textAreaWidthPx = contentWidthPx,
                )
            )
            index = rowEnd
        }
        return rowLines
    }

    /** Gap kept around each cross-reference column cell: twice the width of a two-underscore placeholder. */
    private fun crossReferenceSpaceBeforeAndAfterPx(
        style: BibleTextStyle,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        direction: TextDirection,
    ): Int {
        val placeholderWidth = textPrepareEngine.measure(
            text = "__",
            style = style,
            density = density,
            direction = direction,
            maxWidthPx = Int.MAX_VALUE,
        ).widthPx
        // At least one pixel, even if the placeholder measures as empty.
        return (placeholderWidth * 2).coerceAtLeast(1)
    }

    /**
     * The first matching branch wins. Annotation blocks use their indent; a subheading that starts
     * a paragraph gets the first-line indent added on every line; indented blocks use their
     * padding; otherwise only row 0 of a paragraph start is indented.
     */
    private fun horizontalStartPaddingPx(
        block: BibleContentBlock,
        lineIndexInBlock: Int,
        appearance: BibleTextAppearance,
    ): Int = when {
        block.kind == BibleContentWordKind.ANNOTATION_CATEGORY ||
            block.kind == BibleContentWordKind.ANNOTATION_COMMENT -> appearance.annotationInfoIndentPx
        block.kind == BibleContentWordKind.SUBHEADING -> {
            appearance.subheadingHorizontalPaddingPx +
                if (block.paragraphStart) appearance.firstLineIndentPx else 0
        }
        block.indent -> appearance.indentedHorizontalPaddingPx
        lineIndexInBlock == 0 && block.paragraphStart -> appearance.firstLineIndentPx
        else -> 0
    }

    /**
     * Only annotation, subheading and indented blocks get end padding; every other block runs to
     * the edge.
     */
    private fun horizontalEndPaddingPx(
        block: BibleContentBlock,
        appearance: BibleTextAppearance,
    ): Int = when {
        block.kind == BibleContentWordKind.ANNOTATION_CATEGORY ||
            block.kind == BibleContentWordKind.ANNOTATION_COMMENT -> appearance.annotationInfoIndentPx
        block.kind == BibleContentWordKind.SUBHEADING -> appearance.subheadingHorizontalPaddingPx
        block.indent -> appearance.indentedHorizontalPaddingPx
        else -> 0
    }

    /**
     * Never below one pixel, so no measurement is ever given a zero or negative width.
     */
    private fun rowWidthPx(
        contentWidthPx: Int,
        horizontalStartPaddingPx: Int,
        horizontalEndPaddingPx: Int,
    ): Int = (contentWidthPx - horizontalStartPaddingPx - horizontalEndPaddingPx).coerceAtLeast(1)

    /**
     * The start padding never goes past the point that leaves one pixel before the end padding,
     * and never below 0 when the end padding alone fills the width.
     */
    private fun clampedStartPaddingPx(
        contentWidthPx: Int,
        horizontalStartPaddingPx: Int,
        horizontalEndPaddingPx: Int,
    ): Int = horizontalStartPaddingPx.coerceAtMost(
        (contentWidthPx - horizontalEndPaddingPx - 1).coerceAtLeast(0),
    )

    /**
     * These kinds sit raised next to a word and do not set a row's baseline unless the row has
     * nothing else.
     */
    private fun isSuperscriptKind(kind: BibleContentWordKind): Boolean =
        kind == BibleContentWordKind.STRONG_NUMBER ||
            kind == BibleContentWordKind.MORPHOLOGY ||
            kind == BibleContentWordKind.FOOTNOTE_MARKER ||
            kind == BibleContentWordKind.COMMENTARY_HYPERLINK ||
            kind == BibleContentWordKind.REMARK_MARKER

    /**
     * Markers are a subset of the superscript kinds; they stay with the current phrase and get
     * their own spacing rules.
     */
    private fun isMarkerKind(kind: BibleContentWordKind): Boolean =
        kind == BibleContentWordKind.FOOTNOTE_MARKER ||
            kind == BibleContentWordKind.COMMENTARY_HYPERLINK ||
            kind == BibleContentWordKind.REMARK_MARKER

    /**
     * Gap after a word, chosen by the first matching rule. Example: a normal word before a
     * footnote marker gets the marker padding; a Strong number after a word makes the word's gap 0
     * through the superscript rule.
     */
    internal fun trailingPaddingPx(
        word: BibleContentWord,
        nextWord: BibleContentWord?,
        appearance: BibleTextAppearance,
        spaceWidthPx: Int,
        leftDoubleQuoteIsClosing: Boolean = false,
    ): Int = when {
        // A verse number is always followed by one space, even before punctuation.
        word.kind == BibleContentWordKind.VERSE_NUMBER -> spaceWidthPx
        // A marker is followed by a space unless the next text is closing punctuation.
        isMarkerKind(word.kind) -> {
            if (nextWord != null &&
                BibleTextPunctuation.isPunctuationAfterWord(
                    text = nextWord.text,
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                )
            ) {
                0
            } else {
                spaceWidthPx
            }
        }
        // A word right before a marker gets the marker padding, never less than one pixel, so the
        // two never touch.
        nextWord != null &&
            isMarkerKind(nextWord.kind) &&
            !isMarkerKind(word.kind) ->
            appearance.markerLeadingPaddingPx.coerceAtLeast(1)
        // If either side is a superscript other than the cases above, the gap is 0.
        !isSuperscriptKind(word.kind) &&
            (nextWord == null || !isSuperscriptKind(nextWord.kind)) -> {
            when {
                // Opening punctuation sits flush against the next word.
                BibleTextPunctuation.isPunctuationBeforeWord(
                    text = word.text,
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                ) -> 0
                nextWord != null &&
                    BibleTextPunctuation.isPunctuationAfterWord(
                        text = nextWord.text,
                        leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                    ) -> 0
                // Neighbouring cross-references add no gap here; the grid or the inset provides
                // the spacing.
                word.kind == BibleContentWordKind.CROSS_REFERENCE &&
                    nextWord?.kind == BibleContentWordKind.CROSS_REFERENCE -> 0
                nextWord?.kind == BibleContentWordKind.CROSS_REFERENCE &&
                    nextWord.leadingInsetEmSpaces > 0 -> 0
                // Pieces of the same verse with no trailing space are joined, as when one word is
                // made of several content words.
                !word.endsWithSpace &&
                    nextWord != null &&
                    nextWord.chapterNumber == word.chapterNumber &&
                    nextWord.verseNumber == word.verseNumber -> 0
                else -> spaceWidthPx
            }
        }
        else -> 0
    }

    /**
     * Width of one space in the given style and direction, never negative.
     */
    private fun spaceWidthPx(
        style: BibleTextStyle,
        direction: TextDirection,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
    ): Int = textPrepareEngine.measure(
        text = " ",
        style = style,
        density = density,
        direction = direction,
        maxWidthPx = Int.MAX_VALUE,
    ).widthPx.coerceAtLeast(0)

    /**
     * Measures a word, or part of one, as a single unwrapped line; the leading inset is measured
     * in its own style, which can differ from the word's.
     */
    private fun measureVerseWord(
        word: BibleContentWord,
        style: BibleTextStyle,
        rowWidthPx: Int,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        trailingPaddingPx: Int,
        text: String = word.text,
        leadingInsetStyle: BibleTextStyle = style,
    ): VerseMeasureItem {
        val metrics = textPrepareEngine.measure(
            text = text,
            style = style,
            density = density,
            direction = word.direction,
            maxWidthPx = rowWidthPx,
            softWrap = false,
            maxLines = 1,
        )
        val leadingInsetPx = leadingInsetPxFor(
            word = word,
            style = leadingInsetStyle,
            textPrepareEngine = textPrepareEngine,
            density = density,
        )
        val activationHighlightLeadingSkipPx = activationHighlightLeadingSkipPxFor(
            word = word,
            style = style,
            textPrepareEngine = textPrepareEngine,
            density = density,
            measuredWidthPx = metrics.widthPx,
        )
        return VerseMeasureItem(
            word = word,
            style = style,
            widthPx = metrics.widthPx,
            heightPx = metrics.heightPx,
            firstBaselinePx = metrics.firstBaselinePx,
            trailingPaddingPx = trailingPaddingPx,
            leadingInsetPx = leadingInsetPx,
            activationHighlightLeadingSkipPx = activationHighlightLeadingSkipPx,
        )
    }

    private fun leadingInsetPxFor(
        word: BibleContentWord,
        style: BibleTextStyle,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
    ): Int {
        val emSpaces = word.leadingInsetEmSpaces
        // Words with no em-space count get no inset.
        if (emSpaces <= 0) return 0
        // The inset is the width of the inset string repeated emSpaces times in the given style.
        val inset = " ".repeat(emSpaces)
        return textPrepareEngine.measure(
            text = inset,
            style = style,
            density = density,
            direction = word.direction,
            maxWidthPx = Int.MAX_VALUE,
        ).widthPx.coerceAtLeast(0)
    }

    /** Measured width of the activation-highlight skip prefix, clamped to the word's measured width. */
    private fun activationHighlightLeadingSkipPxFor(
        word: BibleContentWord,
        style: BibleTextStyle,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        measuredWidthPx: Int,
    ): Int {
        // Only Strong numbers have a highlight skip; all other kinds give 0.
        if (word.kind != BibleContentWordKind.STRONG_NUMBER) return 0
        val skipPrefix = strongNumberActivationHighlightSkipPrefix(word.text)
        if (skipPrefix.isEmpty()) return 0
        val skipWidth = textPrepareEngine.measure(
            text = skipPrefix,
            style = style,
            density = density,
            direction = word.direction,
            maxWidthPx = Int.MAX_VALUE,
        ).widthPx.coerceAtLeast(0)
        // Clamped into 0 to the measured width, so the highlight never starts past the word's end.
        return skipWidth.coerceIn(0, measuredWidthPx.coerceAtLeast(0))
    }

    private fun splitItemToFit(
        item: VerseMeasureItem,
        available: Int,
        justification: BibleTextJustification,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
    ): Pair<VerseMeasureItem, VerseMeasureItem>? {
        // Hyphenation needs both a hyphenator and a language; without either the word is not
        // split.
        val hyphenator = justification.hyphenator ?: return null
        val language = justification.hyphenationLanguage ?: return null
        // No room, or a kind that cannot be hyphenated, gives no split.
        if (available <= 0 || item.word.kind !in hyphenatableWordKinds) return null

        val text = item.word.text
        val start = item.part?.startInWord ?: 0

        // Only the span from the first letter to the last is hyphenated. Example: "(beginning),"
        // gives the span "beginning", nine letters, which meets the six-letter minimum.
        val firstLetter = text.indexOfFirst { it.isLetter() }
        val lastLetter = text.indexOfLast { it.isLetter() } + 1
        if (firstLetter < 0 || lastLetter - firstLetter < MIN_HYPHENATED_WORD_LENGTH) return null
        val word = text.substring(firstLetter, lastLetter)
        // Spans with digits are never hyphenated.
        if (word.any { it.isDigit() }) return null

        val offsets = hyphenator.hyphenationOffsets(word, language)
        // Break points are tried from the last one back, so the longest head that fits wins.
        for (offset in offsets.indices.reversed()) {
            val splitAt = firstLetter + offsets[offset]
            // The break must lie after the current part's start and strictly inside the letters,
            // so a hyphen never sits at either end.
            if (splitAt <= start || splitAt <= firstLetter || splitAt >= lastLetter) continue

            val prefix = text.substring(start, splitAt)
            // No second hyphen is added where the head already ends with one.
            val prefixText = if (prefix.endsWith("-")) prefix else "$prefix-"
            // Both halves are measured unbounded; the head without trailing padding, the tail
            // with the item's own trailing padding.
            val left =
                measureVerseWord(
                    item.word,
                    item.style,
                    Int.MAX_VALUE,
                    textPrepareEngine,
                    density,
                    0,
                    prefixText,
                )
            // A head too wide for the space left moves on to the next earlier break point.
            if (left.widthPx > available) continue

            // The tail runs from the break to the end of the full word text.
            val remainingText = text.substring(splitAt)
            val right =
                measureVerseWord(
                    item.word,
                    item.style,
                    Int.MAX_VALUE,
                    textPrepareEngine,
                    density,
                    item.trailingPaddingPx,
                    remainingText,
                ).copy(leadingInsetPx = 0, part = WordPart(remainingText, splitAt, continuesOnNextRow = false))
            // The head keeps the item's leading inset and is marked as continuing; the tail starts
            // at the break offset with no inset.
            return left.copy(
                leadingInsetPx = item.leadingInsetPx,
                part = WordPart(prefixText, start, continuesOnNextRow = true),
            ) to right
        }
        return null
    }

    /**
     * Distributes spare row width as per-gap extra advances for justification.
     */
    private fun justifiedExtraGapsPx(items: List<VerseMeasureItem>, rowWidthPx: Int): IntArray? {
        // With fewer than two items there is no gap to widen.
        if (items.size < 2) return null
        val contentWidthPx = items.sumOf { it.leadingInsetPx + it.widthPx + it.trailingPaddingPx }
        val lastItem = items.last()
        // The last item's trailing padding is not counted as used width.
        val usedWidthPx = contentWidthPx - lastItem.trailingPaddingPx
        // The last item never has a gap to widen, because nothing follows it.
        val gapExpandable =
            items.indices.map { index ->
                index < items.lastIndex && isExpandableGap(items[index], items[index + 1])
            }
        // Spare width is the row width less what the items use.
        return justifiedExtraGapsPx(gapExpandable, rowWidthPx - usedWidthPx)
    }

    /**
     * Pure gap distribution: spreads [spareWidthPx] across the [gapExpandable] gaps (floor +
     * remainder), never contracting and returning null as a no-op when nothing can grow. Backs
     * the word-based justification through [justifiedExtraGapsPx].
     */
    internal fun justifiedExtraGapsPx(gapExpandable: List<Boolean>, spareWidthPx: Int): IntArray? {
        // Example: 10 spare pixels over 3 expandable gaps give a base of 3 and a remainder of 1,
        // and the remainder goes to the last gaps, so the result is 3, 3, 4. Gaps that cannot
        // widen get 0.
        val spareGapCount = gapExpandable.indices.count { gapExpandable[it] }
        // No gaps, or no spare width, gives null; a row that overflows is never squeezed.
        if (spareGapCount == 0 || spareWidthPx <= 0) return null
        val base = spareWidthPx / spareGapCount
        val remainder = spareWidthPx % spareGapCount
        val extra = IntArray(gapExpandable.size)
        var gapOrdinal = 0
        gapExpandable.forEachIndexed { index, isExpandable ->
            if (isExpandable) {
                // The last remainder gaps get one extra pixel each, so the totals add up exactly
                // to the spare width.
                extra[index] = base + if (gapOrdinal >= spareGapCount - remainder) 1 else 0
                gapOrdinal += 1
            }
        }
        return extra
    }

    /**
     * Only a real word space can widen: not after a split head, a verse number or a
     * cross-reference, and not before a cross-reference, marker or superscript.
     */
    private fun isExpandableGap(
        item: VerseMeasureItem,
        next: VerseMeasureItem,
    ): Boolean =
        item.trailingPaddingPx > 0 &&
            item.part?.continuesOnNextRow != true &&
            item.word.kind != BibleContentWordKind.VERSE_NUMBER &&
            item.word.kind != BibleContentWordKind.CROSS_REFERENCE &&
            next.word.kind != BibleContentWordKind.CROSS_REFERENCE &&
            !isMarkerKind(next.word.kind) &&
            !isSuperscriptKind(next.word.kind)

    /**
     * The first item on a row gets no leading inset, so rows never start with blank space.
     */
    private fun leadingInsetPxOnRow(
        desiredLeadingInsetPx: Int,
        rowItemCount: Int,
    ): Int = if (rowItemCount == 0) 0 else desiredLeadingInsetPx

    private fun withLeadingInsetForRow(
        item: VerseMeasureItem,
        rowItemCount: Int,
    ): VerseMeasureItem {
        val leadingInset = leadingInsetPxOnRow(item.leadingInsetPx, rowItemCount)
        // Copies only when the inset changes.
        return if (leadingInset == item.leadingInsetPx) item else item.copy(leadingInsetPx = leadingInset)
    }

    /** Whether [block] is an annotation info block (a category or a comment). */
    private fun isAnnotationInfoBlock(block: BibleContentBlock): Boolean =
        block.kind == BibleContentWordKind.ANNOTATION_CATEGORY ||
            block.kind == BibleContentWordKind.ANNOTATION_COMMENT

    /** Verse number of the block's first word that carries one, if any. */
    private fun firstVerseNumberOf(block: BibleContentBlock): Int? =
        block.words.firstOrNull { it.verseNumber > 0 }?.verseNumber

    /**
     * True when the nearest block before the info group at [groupStart] is a verse paragraph
     * carrying the group's verse number.
     */
    private fun isConcludingAnnotationInfoGroup(
        blocks: List<BibleContentBlock>,
        groupStart: Int,
    ): Boolean {
        // A group is concluding only when it carries a verse number and the nearest non-annotation
        // block before it is verse text containing that verse.
        val verseNumber = firstVerseNumberOf(blocks[groupStart]) ?: return false
        var index = groupStart - 1
        while (index >= 0 && isAnnotationInfoBlock(blocks[index])) {
            index--
        }
        // A group at the very start of the list has nothing before it, so it is not concluding.
        val precedingParagraph = blocks.getOrNull(index) ?: return false
        if (precedingParagraph.kind !== BibleContentWordKind.VERSE_TEXT) return false
        return precedingParagraph.words.any { it.verseNumber == verseNumber }
    }

    private fun followingVerseBlockIndex(
        blocks: List<BibleContentBlock>,
        fromIndex: Int,
    ): Int? {
        var index = fromIndex
        // Skips info blocks; only a verse-text block that follows them counts.
        while (index < blocks.size && isAnnotationInfoBlock(blocks[index])) index++
        val block = blocks.getOrNull(index) ?: return null
        // Anything other than verse text after the info blocks gives null.
        return index.takeIf { block.kind === BibleContentWordKind.VERSE_TEXT }
    }

    /**
     * True when [followingVerseIndex]'s verse carries the verse number of the group that starts
     * at [groupStartBlock].
     */
    private fun isPrecedingAnnotationInfoGroup(
        blocks: List<BibleContentBlock>,
        followingVerseIndex: Int,
        groupStartBlock: BibleContentBlock,
    ): Boolean {
        // A group without any verse number never counts as preceding.
        val groupVerse = firstVerseNumberOf(groupStartBlock) ?: return false
        return blocks[followingVerseIndex].words.any { it.verseNumber == groupVerse }
    }

    /** The annotation identity an info block carries. */
    private fun annotationInfoIdOf(block: BibleContentBlock): String? =
        block.words
            .firstOrNull {
                it.kind === BibleContentWordKind.ANNOTATION_CATEGORY ||
                    it.kind === BibleContentWordKind.ANNOTATION_COMMENT
            }?.markerContent

    /** True when [block] carries the same annotation identity as the open group [groupId]. */
    private fun sameAnnotationInfoGroup(
        groupId: String?,
        block: BibleContentBlock,
    ): Boolean {
        // Null on either side means no match, so unidentified blocks never join a group.
        val id = annotationInfoIdOf(block)
        return groupId != null && id != null && groupId == id
    }

    /**
     * Cross-reference words take the style of the word before them for their inset; other words
     * use their own style.
     */
    private fun leadingInsetStyleFor(
        block: BibleContentBlock,
        styleForWord: (BibleContentWord) -> BibleTextStyle,
        index: Int,
        wordStyle: BibleTextStyle,
    ): BibleTextStyle {
        val word = block.words[index]
        val previousWord = block.words.getOrNull(index - 1)
        return if (word.kind == BibleContentWordKind.CROSS_REFERENCE && previousWord != null) {
            styleForWord(previousWord)
        } else {
            wordStyle
        }
    }

    /**
     * A note counts as left-to-right when its text has no right-to-left script.
     */
    private fun isLeftToRightExplanation(word: BibleScrollWord): Boolean =
        word.kind == BibleContentWordKind.NOTE &&
            !BibleRtlVisualOrder.containsRightToLeftScript(word.text)

    // Places one interlinear row starting at the reading edge. In a right-to-left block a row
    // still runs left to right when none of its items contain right-to-left script.
    private fun runWords(
        leftToRight: Boolean,
        readingEdgePx: Int,
        rowTopsPx: List<Int>,
        rowBaselinesPx: List<Int>,
        baselineFromTopPx: Int,
        items: List<VerseMeasureItem>,
        rowIndex: Int,
    ): List<BibleScrollWord> {
        // A row reads left to right when the block does, or when none of its items contain
        // right-to-left script.
        val rowLeftToRight = leftToRight ||
            items.none { item -> BibleRtlVisualOrder.containsRightToLeftScript(item.text) }
        // A left-to-right row inside a right-to-left block starts one run width before the reading
        // edge, so it ends at that edge.
        var xPx = if (leftToRight) {
            readingEdgePx
        } else if (rowLeftToRight) {
            readingEdgePx - InterlinearColumn.runWidthPx(items)
        } else {
            readingEdgePx
        }
        return items.mapIndexed { itemIndex, item ->
            val leadingInsetPx = InterlinearColumn.leadingInsetPxInRun(items, itemIndex)
            if (rowLeftToRight) {
                xPx += leadingInsetPx
            } else {
                xPx -= leadingInsetPx + item.widthPx
            }
            val scrollWord = scrollWordAt(rowTopsPx, rowBaselinesPx, baselineFromTopPx, item, xPx, rowIndex)
            if (rowLeftToRight) {
                xPx += item.widthPx + item.trailingPaddingPx
            } else {
                xPx -= item.trailingPaddingPx
            }
            scrollWord
        }
    }

    /**
     * Places an item so its baseline meets its row's baseline, then gives the offset from the
     * line's baseline. Example: row top 30, row baseline 18, item baseline 15 give a top of 33;
     * with a line baseline of 18 the offset is 15.
     */
    private fun scrollWordAt(
        rowTopsPx: List<Int>,
        rowBaselinesPx: List<Int>,
        baselineFromTopPx: Int,
        item: VerseMeasureItem,
        xPx: Int,
        rowIndex: Int,
    ): BibleScrollWord {
        val topPx = rowTopsPx[rowIndex] + rowBaselinesPx[rowIndex] - item.firstBaselinePx.toInt()
        return interlinearScrollWord(item, xPx, topPx - baselineFromTopPx)
    }

    // The gutter reserve widens the start padding for right-to-left text and the end padding
    // for left-to-right text.
    private fun startPaddingFor(
        contentWidthPx: Int,
        block: BibleContentBlock,
        appearance: BibleTextAppearance,
        direction: TextDirection,
        gutterReservePx: Int,
        endPaddingPx: Int,
        rowIndex: Int,
    ): Int =
        clampedStartPaddingPx(
            contentWidthPx,
            horizontalStartPaddingPx(block, rowIndex, appearance) +
                (if (direction == TextDirection.RIGHT_TO_LEFT) gutterReservePx else 0),
            endPaddingPx + (if (direction == TextDirection.LEFT_TO_RIGHT) gutterReservePx else 0),
        )

    /**
     * End padding plus the gutter when the text runs left to right.
     */
    private fun lineEndPaddingPx(endPaddingPx: Int, direction: TextDirection, gutterReservePx: Int): Int =
        endPaddingPx + (if (direction == TextDirection.LEFT_TO_RIGHT) gutterReservePx else 0)

    /**
     * Width of an interlinear line, after start and end padding with the gutter on the side chosen
     * above.
     */
    private fun lineWidthFor(
        contentWidthPx: Int,
        block: BibleContentBlock,
        appearance: BibleTextAppearance,
        direction: TextDirection,
        gutterReservePx: Int,
        endPaddingPx: Int,
        rowIndex: Int,
    ): Int =
        rowWidthPx(
            contentWidthPx,
            startPaddingFor(contentWidthPx, block, appearance, direction, gutterReservePx, endPaddingPx, rowIndex),
            lineEndPaddingPx(endPaddingPx, direction, gutterReservePx),
        )

    // Adds the collected column, if it has any content, and starts a fresh one.
    private fun closeColumn(
        phrase: Ref.ObjectRef<MutableList<BibleContentWord>>,
        explanation: Ref.ObjectRef<MutableList<BibleContentWord>>,
        subColumns: Ref.ObjectRef<MutableList<Map<Int, BibleContentWord>>>,
        columns: MutableList<InterlinearWordColumn>,
    ) {
        if (phrase.element.isEmpty() && explanation.element.isEmpty() && subColumns.element.isEmpty()) return
        columns += InterlinearWordColumn(phrase.element, explanation.element, subColumns.element)
        phrase.element = mutableListOf()
        explanation.element = mutableListOf()
        subColumns.element = mutableListOf()
    }

    /**
     * Measures a run with trailing gaps from trailingPaddingPx; the last word gets none, but
     * unlike the run inside measuredInterlinearColumns, gaps before punctuation are not forced to
     * zero.
     */
    private fun measuredRun(
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
        leftDoubleQuoteIsClosing: Boolean,
        maxWidthPx: Int,
        words: List<BibleContentWord>,
    ): List<VerseMeasureItem> =
        words.mapIndexed { index, word ->
            val style = appearance.styleForKind(word.kind)
            val nextWord = words.getOrNull(index + 1)
            val trailingPaddingPx = if (nextWord == null) {
                0
            } else {
                this.trailingPaddingPx(
                    word,
                    nextWord,
                    appearance,
                    spaceWidthPx(style, word.direction, textPrepareEngine, density),
                    leftDoubleQuoteIsClosing,
                )
            }
            measureVerseWord(word, style, maxWidthPx, textPrepareEngine, density, trailingPaddingPx)
        }

    /**
     * One measured interlinear column: a phrase row, an explanation row and side-by-side
     * sub-columns, each placed from the same reading edge.
     */
    private class InterlinearColumn(
        val phrase: List<VerseMeasureItem>,
        val explanation: List<VerseMeasureItem>,
        val subColumns: List<InterlinearSubColumn>,
        subColumnGapPx: Int,
    ) {
        /**
         * True only for a column holding just a verse number, with nothing else in it.
         */
        val isVerseNumber = phrase.singleOrNull()?.word?.kind == BibleContentWordKind.VERSE_NUMBER && explanation.isEmpty() && subColumns.isEmpty()
        /**
         * Sub-columns are laid side by side with gaps only between them. Example: widths 40 and 30
         * with a gap of 5 give 75.
         */
        private val subColumnsWidthPx = subColumns.sumOf { subColumn -> subColumn.widthPx } + subColumnGapPx * (subColumns.size - 1).coerceAtLeast(0)
        /**
         * The column is as wide as its widest row.
         */
        val widthPx = maxOf(runWidthPx(phrase), runWidthPx(explanation), subColumnsWidthPx)

        /**
         * Row 0 is the phrase, row 1 the explanation, and rows 2 to 7 collect each sub-column's
         * word at slot row - 2, skipping sub-columns with nothing in that slot.
         */
        fun itemsInRow(rowIndex: Int): List<VerseMeasureItem> = when (rowIndex) {
            0 -> phrase
            INTERLINEAR_EXPLANATION_ROW -> explanation
            else -> subColumns.mapNotNull { subColumn -> subColumn.items[rowIndex - INTERLINEAR_FIRST_SLOT_ROW] }
        }

        companion object {
            /**
             * The first item of a run has no inset.
             */
            fun leadingInsetPxInRun(items: List<VerseMeasureItem>, index: Int): Int =
                if (index == 0) 0 else items[index].leadingInsetPx

            /**
             * A run's width leaves out its last trailing gap. Example: widths 40 and 30 with
             * padding 5 each and no insets give 75.
             */
            fun runWidthPx(items: List<VerseMeasureItem>): Int =
                items.indices.sumOf { index ->
                    leadingInsetPxInRun(items, index) +
                        items[index].widthPx +
                        items[index].trailingPaddingPx
                } - (items.lastOrNull()?.trailingPaddingPx ?: 0)

            /**
             * Greedy chunking: each item joins the current chunk while the chunk stays within the
             * limit; an item wider than the limit still gets a chunk of its own.
             */
            fun runChunks(items: List<VerseMeasureItem>, maxWidthPx: Int): List<List<VerseMeasureItem>> {
                val chunks = mutableListOf<MutableList<VerseMeasureItem>>()
                items.forEach { item ->
                    val current = chunks.lastOrNull()
                    if (current == null || runWidthPx(current + item) > maxWidthPx) {
                        chunks += mutableListOf(item)
                    } else {
                        current += item
                    }
                }
                // Each chunk's last item loses its trailing gap, so chunks end at their last
                // glyph.
                return chunks.map { chunk -> chunk.mapIndexed { index, item -> if (index == chunk.lastIndex) item.copy(trailingPaddingPx = 0) else item } }
            }
        }
    }

    private class InterlinearSubColumn(
        val items: Map<Int, VerseMeasureItem>,
    ) {
        /**
         * A sub-column is as wide as its widest item; an empty one is 0.
         */
        val widthPx: Int = items.values.maxOfOrNull { it.widthPx } ?: 0
    }

    /**
     * Unmeasured grouping of a verse's words into an interlinear column, as built by
     * interlinearColumnsForWords.
     */
    class InterlinearWordColumn(
        val phrase: List<BibleContentWord>,
        val explanation: List<BibleContentWord>,
        val subColumns: List<Map<Int, BibleContentWord>>,
    )

    /**
     * A row being filled. widthPx is the sum of inset, width and trailing padding of its items,
     * and must be updated whenever an item is added or removed.
     */
    private data class VerseMeasureRow(
        val rowIndex: Int,
        val items: MutableList<VerseMeasureItem> = mutableListOf(),
        var widthPx: Int = 0,
        var gutterReservePx: Int = 0,
    )

    /**
     * A measured word, or a split part of one, ready for row placement.
     */
    private data class VerseMeasureItem(
        val word: BibleContentWord,
        val style: BibleTextStyle,
        val widthPx: Int,
        val heightPx: Int,
        val firstBaselinePx: Float,
        val trailingPaddingPx: Int,
        val leadingInsetPx: Int = 0,
        val activationHighlightLeadingSkipPx: Int = 0,
        val glyphsClippedToWidth: Boolean = false,
        val part: WordPart? = null,
    ) {
        /**
         * The part's text when split, otherwise the whole word.
         */
        val text: String
            get() = part?.text ?: word.text

        /** Narrows the glyph width so the item with its insets fits the remaining row width, marking it as clipped. */
        fun clampedToRemainingRowWidthPx(remainingRowWidthPx: Int): VerseMeasureItem {
            // Example: 50 px left with an inset of 4 and padding of 6 allows 40 px of glyphs; an
            // item 60 wide becomes 40 and is marked clipped. The glyph width never drops below one
            // pixel.
            val maxGlyphWidthPx =
                (remainingRowWidthPx - leadingInsetPx - trailingPaddingPx).coerceAtLeast(1)
            if (widthPx <= maxGlyphWidthPx) return this
            return copy(widthPx = maxGlyphWidthPx, glyphsClippedToWidth = true)
        }
    }

    /**
     * A slice of a word's text, its offset in the full word, and whether the word goes on in the
     * next row.
     */
    private data class WordPart(
        val text: String,
        val startInWord: Int,
        val continuesOnNextRow: Boolean,
    )
}
