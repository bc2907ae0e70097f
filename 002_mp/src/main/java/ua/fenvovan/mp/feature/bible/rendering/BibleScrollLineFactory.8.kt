/*
 * Lays out interlinear verse words as positioned scroll words, one row at a time. Column content
 * is gathered into phrase, explanation and sub-column lists, measured into VerseMeasureItem runs,
 * and run width counts leading insets and trailing padding between items. runWords walks a row
 * from the reading edge, moving right or left by row direction, and scrollWordAt aligns each item
 * to its row baseline. The padding helpers put the gutter reserve at the end for left-to-right
 * text and at the start for right-to-left text.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection

internal class BibleScrollLineFactory {
    /**
     * A cross-reference takes the style of the word just before it. The first word, and words of
     * any other kind, keep wordStyle. index must be within block.words.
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
     * True only for notes whose text has no right-to-left script.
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
        // A left-to-right block keeps every row left to right. A right-to-left row flips only when
        // no item in it has right-to-left script.
        val rowLeftToRight = leftToRight ||
            items.none { item -> BibleRtlVisualOrder.containsRightToLeftScript(item.text) }
        // A flipped row starts one run width before the edge so that it ends at the edge. With
        // edge 300 and run width 120, it starts at 180.
        var xPx = if (leftToRight) {
            readingEdgePx
        } else if (rowLeftToRight) {
            readingEdgePx - InterlinearColumn.runWidthPx(items)
        } else {
            readingEdgePx
        }
        return items.mapIndexed { itemIndex, item ->
            val leadingInsetPx = InterlinearColumn.leadingInsetPxInRun(items, itemIndex)
            // xPx is always the item's left edge. In a right-to-left row it first moves left by
            // inset plus width: edge 300 and width 40 place the item at 260, and trailing padding
            // 8 then leaves 252.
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

    private fun scrollWordAt(
        rowTopsPx: List<Int>,
        rowBaselinesPx: List<Int>,
        baselineFromTopPx: Int,
        item: VerseMeasureItem,
        xPx: Int,
        rowIndex: Int,
    ): BibleScrollWord {
        // Subtracting the item's own first baseline puts items of different fonts on one row
        // baseline. Row top 100, row baseline 30, item baseline 24 and baselineFromTopPx 10 give
        // 96.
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
     * This must stay in step with the end-padding argument passed inside startPaddingFor.
     */
    private fun lineEndPaddingPx(endPaddingPx: Int, direction: TextDirection, gutterReservePx: Int): Int =
        endPaddingPx + (if (direction == TextDirection.LEFT_TO_RIGHT) gutterReservePx else 0)

    /**
     * The start padding passed here is already clamped, together with the gutter-adjusted end
     * padding for this row.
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
        // Closing twice in a row adds no empty column.
        if (phrase.element.isEmpty() && explanation.element.isEmpty() && subColumns.element.isEmpty()) return
        columns += InterlinearWordColumn(phrase.element, explanation.element, subColumns.element)
        // The added column holds the previous lists, so they are replaced rather than cleared.
        phrase.element = mutableListOf()
        explanation.element = mutableListOf()
        subColumns.element = mutableListOf()
    }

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
            // The last word gets no trailing padding. Other words get padding from the pair of
            // words and the space width in the word's own direction.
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

    private class InterlinearColumn(
        val phrase: List<VerseMeasureItem>,
        val explanation: List<VerseMeasureItem>,
        val subColumns: List<InterlinearSubColumn>,
        subColumnGapPx: Int,
    ) {
        /**
         * A column counts as a verse number only when its phrase is one verse-number word with no
         * explanation and no sub-columns.
         */
        val isVerseNumber = phrase.singleOrNull()?.word?.kind == BibleContentWordKind.VERSE_NUMBER && explanation.isEmpty() && subColumns.isEmpty()
        /**
         * Gaps are counted only between sub-columns, and the coerce keeps zero sub-columns from
         * adding a negative gap. Widths 30 and 40 with gap 6 give 76.
         */
        private val subColumnsWidthPx = subColumns.sumOf { subColumn -> subColumn.widthPx } + subColumnGapPx * (subColumns.size - 1).coerceAtLeast(0)
        val widthPx = maxOf(runWidthPx(phrase), runWidthPx(explanation), subColumnsWidthPx)

        /**
         * Row 2 and later read entry rowIndex - 2 of each sub-column. Sub-columns with nothing at
         * that row are dropped.
         */
        fun itemsInRow(rowIndex: Int): List<VerseMeasureItem> = when (rowIndex) {
            0 -> phrase
            1 -> explanation
            else -> subColumns.mapNotNull { subColumn -> subColumn.items[rowIndex - 2] }
        }

        companion object {
            /**
             * The first item of a run never gets an inset.
             */
            fun leadingInsetPxInRun(items: List<VerseMeasureItem>, index: Int): Int =
                if (index == 0) 0 else items[index].leadingInsetPx

            /**
             * Widths 20 and 30, padding 5 on each, and an inset of 2 on the second item give 25 +
             * 37 - 5 = 57, since the last padding is removed.
             */
            fun runWidthPx(items: List<VerseMeasureItem>): Int =
                items.indices.sumOf { index ->
                    leadingInsetPxInRun(items, index) +
                        items[index].widthPx +
                        items[index].trailingPaddingPx
                } - (items.lastOrNull()?.trailingPaddingPx ?: 0)

            fun runChunks(items: List<VerseMeasureItem>, maxWidthPx: Int): List<List<VerseMeasureItem>> {
                val chunks = mutableListOf<MutableList<VerseMeasureItem>>()
                items.forEach { item ->
                    val current = chunks.lastOrNull()
                    // Greedy wrapping. An item wider than maxWidthPx still gets a chunk of its
                    // own, so that chunk can exceed the limit.
                    if (current == null || runWidthPx(current + item) > maxWidthPx) {
                        chunks += mutableListOf(item)
                    } else {
                        current += item
                    }
                }
                // Each chunk's last item loses its trailing padding, matching how runWidthPx
                // measures a run.
                return chunks.map { chunk -> chunk.mapIndexed { index, item -> if (index == chunk.lastIndex) item.copy(trailingPaddingPx = 0) else item } }
            }
        }
    }
}
