package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection

class BibleScrollLineFactory {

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
        annotationGutterReserveForWord: (BibleContentWord) -> Int,
        leftDoubleQuoteIsClosing: Boolean,
        justification: BibleTextJustification,
    ): List<BibleScrollLine> {
        // An empty block defaults to left-to-right. It yields no rows and no lines.
        val direction = block.words.firstOrNull()?.direction ?: TextDirection.LEFT_TO_RIGHT
        val blockEndPaddingPx = horizontalEndPaddingPx(block, appearance)
        val rows = mutableListOf<VerseMeasureRow>()
        var currentRow = VerseMeasureRow(rowIndex = 0)

        // The width available to the words of a row, after its paddings and annotation gutter.
        fun rowWidthFor(rowIndex: Int, gutterReservePx: Int): Int {
            val firstLineIndentPx = when (direction) {
                TextDirection.LEFT_TO_RIGHT ->
                    appearance.paragraphFirstLineIndentPxFor(block.words.firstOrNull())
                TextDirection.RIGHT_TO_LEFT -> 0
            }

            val rowWidthPx = contentWidthPx - firstLineIndentPx

            return BibleScrollLine.wordWrappedRowWidthPx(rowWidthPx, direction, appearance, blockEndPaddingPx, rowIndex) - gutterReservePx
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

        fun placeOnCurrentRow(item: VerseMeasureItem) {
            // A row keeps the widest annotation gutter of any word placed on it.
            val gutterReservePx = maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(item.word))
            val placedItem = item.withLeadingInsetForRow(currentRow.items.size)
                .clampedToRemainingRowWidthPx(rowWidthFor(currentRow.rowIndex, gutterReservePx) - currentRow.widthPx)
            currentRow.gutterReservePx = gutterReservePx
            currentRow.items.add(placedItem)
            currentRow.widthPx += placedItem.leadingInsetPx + placedItem.widthPx + placedItem.trailingPaddingPx
        }

        fun startNextRow(gutterReservePx: Int) {
            rows += currentRow
            currentRow = VerseMeasureRow(rowIndex = currentRow.rowIndex + 1, gutterReservePx = gutterReservePx)
        }

        // Breaks an item wider than a whole row into the part that still fits on the current row and the rest.
        fun splitToFitCurrentRow(item: VerseMeasureItem): Pair<VerseMeasureItem, VerseMeasureItem>? {
            val rowWidthPx = rowWidthFor(
                currentRow.rowIndex,
                maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(item.word)),
            )
            // Only an item wider than a whole row is broken. A word that would fit on an empty row
            // is moved or carried instead.
            if (item.widthPx <= rowWidthPx) {
                return null
            }
            val availablePx = rowWidthPx - currentRow.widthPx -
                leadingInsetPxOnRow(item.leadingInsetPx, currentRow.items.size)
            val startInWord = item.part?.startInWord ?: 0
            // Tries the longest head first, so the first head that fits leaves the least on the
            // next row. Length 0 and the full length are excluded, so neither piece is ever empty.
            for (length in item.text.length - 1 downTo 1) {
                // Never cut between a surrogate pair: a low surrogate at the cut index would leave
                // its high surrogate at the end of the head.
                if (item.text[length].isLowSurrogate()) {
                    continue
                }
                // The head gets no trailing padding because the word continues directly on the
                // next row; the tail keeps the original padding.
                val head = measureVerseWord(
                    item.word, item.style, rowWidthPx, textPrepareEngine, density, 0,
                    item.text.substring(0, length), item.style,
                )
                if (head.widthPx <= availablePx) {
                    val tail = measureVerseWord(
                        item.word, item.style, rowWidthPx, textPrepareEngine, density, item.trailingPaddingPx,
                        item.text.substring(length), item.style,
                    )
                    // For "abcdefgh" cut at 5 the head is part (0, true) and the tail is part (5,
                    // false). A tail that is split again keeps counting from its own start, for
                    // example (5, true) and (7, false). A tail continues only if the item it came
                    // from did.
                    return head.copy(part = WordPart(startInWord, true)) to
                        tail.copy(part = WordPart(startInWord + length, item.part?.continuesOnNextRow ?: false))
                }
            }
            return null
        }

        block.words.forEachIndexed { index, word ->
            val nextWord = block.words.getOrNull(index + 1)
            val wordStyle = styleForWord(word)
            val spaceWidthPx = spaceWidthPx(wordStyle, word.direction, textPrepareEngine, density)
            val trailingPaddingPx = trailingPaddingPx(word, nextWord, appearance, spaceWidthPx, leftDoubleQuoteIsClosing)
            val prospectiveReservePx = maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(word))
            val rowWidthPx = rowWidthFor(currentRow.rowIndex, prospectiveReservePx)
            var pendingItem = measureVerseWord(
                word, wordStyle, rowWidthPx, textPrepareEngine, density, trailingPaddingPx,
                leadingInsetStyle = leadingInsetStyleFor(index, wordStyle),
            )
            var carriedToThisRow = false
            while (true) {
                // Uses the same inset rule as placement, so this check matches what
                // placeOnCurrentRow adds to the row width.
                val widthIfStayingOnRow = leadingInsetPxOnRow(pendingItem.leadingInsetPx, currentRow.items.size) +
                    pendingItem.widthPx + pendingItem.trailingPaddingPx
                // Recomputed on every pass, since a split or carry may have changed the row index
                // and its gutter reserve.
                val currentRowWidthPx = rowWidthFor(
                    currentRow.rowIndex,
                    maxOf(currentRow.gutterReservePx, annotationGutterReserveForWord(word)),
                )
                // If nothing can be split or carried, the item is placed on the current row
                // anyway. This stops the loop from repeating forever.
                if (currentRow.widthPx + widthIfStayingOnRow > currentRowWidthPx) {
                    val split = splitToFitCurrentRow(pendingItem)
                    if (split != null) {
                        placeOnCurrentRow(split.first)
                        startNextRow(annotationGutterReserveForWord(word))
                        pendingItem = split.second
                        // A split always starts a fresh row, so that row may carry once again.
                        carriedToThisRow = false
                        continue
                    }
                    // Carry the row's trailing items over so the pending word does not start a row alone;
                    // this is done once per row to avoid carrying back and forth.
                    if (currentRow.items.isNotEmpty() && !carriedToThisRow) {
                        var carriedItems = itemsToCarryToNextRow(currentRow.items, word, leftDoubleQuoteIsClosing)
                        repeat(carriedItems.size) {
                            val removed = currentRow.items.removeAt(currentRow.items.lastIndex)
                            // Subtracts exactly the sum that was added when the item was placed,
                            // so widthPx stays equal to the sum of the row's items.
                            currentRow.widthPx -= removed.leadingInsetPx + removed.widthPx + removed.trailingPaddingPx
                        }
                        // Only a lone carried item may be broken, to fill the row it is leaving.
                        val carriedSplit = carriedItems.singleOrNull()?.let { carried -> splitToFitCurrentRow(carried) }
                        if (carriedSplit != null) {
                            placeOnCurrentRow(carriedSplit.first)
                            carriedItems = listOf(carriedSplit.second)
                        }
                        // The new row reserves the widest gutter among the pending word and every
                        // carried word.
                        startNextRow(
                            carriedItems.fold(annotationGutterReserveForWord(word)) { reservePx, carried ->
                                maxOf(reservePx, annotationGutterReserveForWord(carried.word))
                            },
                        )
                        val continuationRowWidthPx = rowWidthFor(currentRow.rowIndex, currentRow.gutterReservePx)
                        carriedItems.forEach { carried ->
                            val carriedStyle = styleForWord(carried.word)
                            val carriedIndex = block.words.indexOf(carried.word)
                            // Carried items are measured again against the continuation row, whose
                            // width can differ from the row they left. The word-part info is
                            // copied over so split pieces stay linked.
                            val carriedMeasureItem = measureVerseWord(
                                carried.word, carriedStyle, continuationRowWidthPx, textPrepareEngine, density,
                                carried.trailingPaddingPx, carried.text,
                                if (carriedIndex >= 0) leadingInsetStyleFor(carriedIndex, carriedStyle) else carriedStyle,
                            ).copy(part = carried.part)
                                .withLeadingInsetForRow(currentRow.items.size)
                                .clampedToRemainingRowWidthPx(continuationRowWidthPx - currentRow.widthPx)
                            currentRow.items.add(carriedMeasureItem)
                            currentRow.widthPx += carriedMeasureItem.leadingInsetPx +
                                carriedMeasureItem.widthPx + carriedMeasureItem.trailingPaddingPx
                        }
                        carriedToThisRow = true
                        continue
                    }
                }
                placeOnCurrentRow(pendingItem)
                break
            }
        }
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
                Triple(item, baselineOffsetPx, item.heightPx)
            }
            val (baselineFromTopPx, heightPx) = BibleScrollLine.layoutMetrics(
                wordLayouts.map { it.second },
                wordLayouts.map { it.third },
            )
            // The last row of a block is never stretched.
            val extraGapAfterPx = if (justification.justify && rowIndex < rows.lastIndex) {
                justifiedExtraGapsPx(row.items, rowWidthFor(row.rowIndex, row.gutterReservePx))
            } else {
                null
            }
            // Right-to-left rows start at the right edge and move left. Each word's x is still its
            // left edge, because the inset and width are subtracted before the word is built.
            var xPx = when (direction) {
                TextDirection.LEFT_TO_RIGHT -> startPaddingPx
                TextDirection.RIGHT_TO_LEFT -> contentWidthPx - endPaddingPx
            }
            val words = wordLayouts.mapIndexed { itemIndex, (item, baselineOffsetPx, wordHeightPx) ->
                val gapAfterPx = item.trailingPaddingPx + (extraGapAfterPx?.get(itemIndex) ?: 0)
                val widthPx = item.widthPx
                val leadingInsetPx = item.leadingInsetPx
                if (direction == TextDirection.LEFT_TO_RIGHT) {
                    xPx += leadingInsetPx
                } else {
                    xPx -= leadingInsetPx + widthPx
                }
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
            val scrollWords = if (direction == TextDirection.RIGHT_TO_LEFT) {
                leftToRightExplanationRunsMirrored(words)
            } else {
                words
            }
            BibleScrollLine(
                lineKind,
                0,
                if (rowIndex == 0) verticalSpaceBeforePx else 0,
                appearance.lineHeightPxFor(heightPx),
                baselineFromTopPx,
                scrollWords,
                startPaddingPx = startPaddingPx,
                widthPx = (contentWidthPx - startPaddingPx - endPaddingPx).coerceAtLeast(1),
            )
        }
    }
}
