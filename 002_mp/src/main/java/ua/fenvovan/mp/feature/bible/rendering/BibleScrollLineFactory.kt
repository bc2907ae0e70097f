package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection

/**
 * Turns chapter content blocks into laid-out scroll lines, each carrying the space before it, its
 * height and its top position in scroll coordinates.
 */
class BibleScrollLineFactory {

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
        // A non-positive width or no blocks yields no lines, so callers never lay out into zero
        // width.
        if (contentWidthPx <= 0 || blocks.isEmpty()) return emptyList()
        // The subheading row height is measured once, from a single space with no wrapping, and
        // only feeds the space after a subheading.
        val subheadingRowHeightPx = textPrepareEngine
            .measure(
                text = " ",
                style = appearance.styleForKind(BibleContentWordKind.SUBHEADING),
                density = density,
                textDirection = TextDirection.LEFT_TO_RIGHT,
                maxWidthPx = Int.MAX_VALUE,
                softWrap = false,
            ).heightPx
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
        // This runs after every block has its own space, because it moves space from a verse block
        // to the annotation group before it.
        val verticalSpacesBeforePx = adjustAnnotationCommentAdjacentSpace(blocks, spacingBefore)
        val lines = mutableListOf<BibleScrollLine>()
        var blockIndex = 0
        while (blockIndex < blocks.size) {
            val block = blocks[blockIndex]
            val verticalSpaceBeforePx = verticalSpacesBeforePx[blockIndex]
            val annotationGutterReserveForWord = { word: BibleContentWord ->
                annotationGutterReserveForVerse(word.chapter, word.verse)
            }
            // A joined run starts at any non-indented verse block. Only the first block's space
            // before is used; the spaces of the blocks merged into it are dropped.
            if (joinConsecutiveVerseBlocks && isContinuousVerseRunStart(block)) {
                val runEnd = continuousVerseRunEndExclusive(blocks, blockIndex)
                val verseRun = blocks.subList(blockIndex, runEnd)
                // A run of several verse blocks is wrapped as one block holding all their words
                val wrapBlock = if (verseRun.size == 1) {
                    verseRun.first()
                } else {
                    // All fields but perVerse and words come from the first block of the run, so
                    // its flags such as paragraphStart apply to the whole run.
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
                // Skipping to runEnd keeps the merged blocks from being laid out a second time.
                blockIndex = runEnd
                continue
            }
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
        // Padding must come before positioning, since it changes line heights that the scroll
        // positions add up.
        return withScrollPositions(
            withAnnotationInfoBlockPadding(lines, appearance.annotationInfoIndentPx),
        )
    }

    private fun isContinuousVerseRunStart(block: BibleContentBlock): Boolean =
        block.kind == BibleContentWordKind.VERSE_TEXT && !block.indent

    private fun isContinuousVerseRunFollowOn(block: BibleContentBlock): Boolean =
        isContinuousVerseRunStart(block) &&
            !block.paragraphStart &&
            !block.forceNewLine

    private fun continuousVerseRunEndExclusive(
        blocks: List<BibleContentBlock>,
        startIndex: Int,
    ): Int {
        // The start block is always included, even when it opens a paragraph or forces a new line;
        // only the blocks after it must qualify as follow-ons.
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
        if (indentPx <= 0 || lines.isEmpty()) return lines
        return lines.mapIndexed { index, line ->
            if (!line.isAnnotationInfoLine) return@mapIndexed line
            val previous = lines.getOrNull(index - 1)
            val next = lines.getOrNull(index + 1)
            val isBlockStart = previous == null || !line.sameAnnotationInfoGroupAs(previous)
            val isBlockEnd = next == null || !line.sameAnnotationInfoGroupAs(next)
            // Inner lines of a group keep their height and baseline.
            if (!isBlockStart && !isBlockEnd) return@mapIndexed line
            var heightPx = line.heightPx
            var baselineFromTopPx = line.baselineFromTopPx
            if (isBlockStart) {
                heightPx += indentPx
                baselineFromTopPx += indentPx
            }
            if (isBlockEnd) heightPx += indentPx
            line.copy(heightPx = heightPx, baselineFromTopPx = baselineFromTopPx)
        }
    }

    fun withScrollPositions(lines: List<BibleScrollLine>): List<BibleScrollLine> {
        var currentY = 0
        // scrollY is the top of a line after its space before. For lines (space 10, height 20) and
        // (space 5, height 30), scrollY is 10 and then 35.
        return lines.map { line ->
            currentY += line.verticalSpaceBeforePx
            val positioned = line.copy(scrollY = currentY)
            currentY += line.heightPx
            positioned
        }
    }

    internal fun verticalSpaceBeforePxForBlock(
        block: BibleContentBlock,
        blockIndex: Int,
        previousBlockKind: BibleContentWordKind?,
        leadingSpaceBeforePx: Int,
        appearance: BibleTextAppearance,
        subheadingMeasuredRowHeightPx: Int = 0,
    ): Int {
        val lineStep = appearance.lineSpacingPx
        return when (block.kind) {
            BibleContentWordKind.BOOK_NAME -> appearance.spaceBeforeBookTitlePx
            BibleContentWordKind.CHAPTER_TITLE -> appearance.spaceBeforeChapterTitlePx
            // Consecutive subheadings stack with no gap between them.
            BibleContentWordKind.SUBHEADING -> if (previousBlockKind == BibleContentWordKind.SUBHEADING) {
                0
            } else {
                appearance.spaceBeforeSubheadingPx
            }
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
                // The first block gets the leading space only when it is not a heading or
                // annotation kind, since those are matched before this branch.
                blockIndex == 0 -> leadingSpaceBeforePx
                // A paragraph continuation gets no space, whatever block comes before it.
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    block.paragraphContinuation -> 0
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    previousBlockKind == BibleContentWordKind.CHAPTER_TITLE -> if (block.paragraphStart) {
                    appearance.spaceBeforeParagraphPx
                } else {
                    appearance.spaceBeforeVersePx
                }
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    previousBlockKind == BibleContentWordKind.SUBHEADING -> {
                    appearance.spaceAfterSubheadingPx(subheadingMeasuredRowHeightPx)
                }
                // After a chapter title or subheading the earlier branches apply. After a book
                // name, a paragraph start falls through to the per-verse or line-step space.
                block.kind == BibleContentWordKind.VERSE_TEXT &&
                    block.paragraphStart &&
                    previousBlockKind !in headingBlockKinds -> appearance.spaceBeforeParagraphPx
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
        // Lists that are not index-aligned are returned as given rather than adjusted.
        if (blocks.size != spaces.size || blocks.isEmpty()) return spaces
        val result = spaces.toMutableList()
        var groupStart = 0
        while (groupStart < blocks.size) {
            val startBlock = blocks[groupStart]
            if (!isAnnotationInfoBlock(startBlock)) {
                groupStart++
                continue
            }
            val infoGroupId = annotationInfoIdOf(startBlock)
            var groupEnd = groupStart + 1
            while (groupEnd < blocks.size &&
                isAnnotationInfoBlock(blocks[groupEnd]) &&
                sameAnnotationInfoGroup(infoGroupId, blocks[groupEnd])
            ) {
                groupEnd++
            }
            val hasComment = (groupStart until groupEnd).any {
                blocks[it].kind == BibleContentWordKind.ANNOTATION_COMMENT
            }
            if (hasComment) {
                // Concluding group: attached directly to what it follows.
                if (isConcludingAnnotationInfoGroup(blocks, groupStart)) {
                    // The concluding group's first block loses its own space. The blocks after it
                    // keep theirs.
                    result[groupStart] = 0
                } else {
                    // Preceding group: takes over the space of the verse block it precedes.
                    val followingVerseIndex =
                        followingVerseBlockIndex(blocks, fromIndex = groupEnd)
                    if (followingVerseIndex != null &&
                        isPrecedingAnnotationInfoGroup(
                            blocks, followingVerseIndex, startBlock,
                        )
                    ) {
                        // The group takes the verse block's space instead of adding to it. If the
                        // verse had 12 and the group 8, the group gets 12 and the verse 0.
                        result[groupStart] = result[followingVerseIndex]
                        result[followingVerseIndex] = 0
                    }
                }
            }
            // Groups without a comment are skipped whole and keep their spaces.
            groupStart = groupEnd
        }
        return result
    }

    private companion object {
        const val INTERLINEAR_ROW_SLOT_COUNT = 6
        const val INTERLINEAR_EXPLANATION_ROW = 1
        const val INTERLINEAR_FIRST_SLOT_ROW = 2
        const val HYPHEN = "-"
        const val MIN_HYPHENATED_WORD_LENGTH = 6
        val hyphenatableWordKinds = setOf(
            BibleContentWordKind.VERSE_TEXT,
            BibleContentWordKind.INSERTED_WORD,
            BibleContentWordKind.INSERTED_WORDS_OF_JESUS,
            BibleContentWordKind.EMPHASIS,
            BibleContentWordKind.EMPHASIZED_WORDS_OF_JESUS,
            BibleContentWordKind.WORDS_OF_JESUS,
        )
        val headingBlockKinds = setOf(
            BibleContentWordKind.BOOK_NAME,
            BibleContentWordKind.CHAPTER_TITLE,
            BibleContentWordKind.SUBHEADING,
        )
    }
}
