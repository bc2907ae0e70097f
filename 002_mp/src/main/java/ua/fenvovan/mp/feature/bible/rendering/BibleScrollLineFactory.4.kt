package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection

class BibleScrollLineFactory {
    // Mirrors the positions of each run of consecutive left-to-right explanation words within the span the run occupies.
    private fun leftToRightExplanationRunsMirrored(words: List<BibleScrollWord>): List<BibleScrollWord> {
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
            // Single-word runs are skipped, as mirroring one word leaves it in place.
            if (index > start) {
                val run = words.subList(start, index + 1)
                val runStart = run.minOf(BibleScrollWord::xPx)
                val runEnd = run.maxOf { it.xPx + it.widthPx }
                for (runIndex in start..index) {
                    val word = words[runIndex]
                    // E.g. a run spanning 100..300 moves a word at x=100, width 50, to x=250.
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
        if (block.words.isEmpty()) return emptyList()
        val direction = block.words.first().direction
        val endPaddingPx = horizontalEndPaddingPx(block, appearance)
        // Cannot throw on empty input because empty blocks returned above; the widest reserve
        // applies to every line of the block.
        val gutterReservePx = block.words.maxOf(gutterReserveFor)
        val columnGapPx = appearance.interlinearHorizontalSpacePx
        val rowGapPx = appearance.interlinearVerticalSpacePx
        val subColumnGapPx = spaceWidthPx(
            appearance.styleForKind(BibleContentWordKind.INTERLINEAR_STRONG_NUMBER),
            direction,
            textPrepareEngine,
            density
        )
        val columns = interlinearColumnsForWords(block.words, leftDoubleQuoteIsClosing)
            .flatMap { column ->
                measuredInterlinearColumns(
                    wordColumn = column,
                    lineWidthPx = lineWidthFor(maxWidthPx, block, appearance, direction, gutterReservePx, endPaddingPx, 1),
                    subColumnGapPx = subColumnGapPx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing
                )
            }

        val laidOutLines = mutableListOf<List<InterlinearColumn>>()
        var lineColumns = mutableListOf<InterlinearColumn>()
        var lineWidth = 0
        for (column in columns) {
            val gap = if (lineColumns.isEmpty()) 0 else columnGapPx
            // A verse-number column always sits alone on its line, since a break is forced both
            // before and after it. The first column of a line never breaks, even when wider than
            // the line.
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
            lineWidth += if (lineColumns.isEmpty()) 0 else gap
            lineWidth += column.widthPx
            lineColumns.add(column)
        }
        if (lineColumns.isNotEmpty()) laidOutLines.add(lineColumns)

        val leftToRight = direction == TextDirection.LEFT_TO_RIGHT
        return laidOutLines.mapIndexed { lineIndex, columns ->
            val lineStartPx = startPaddingFor(maxWidthPx, block, appearance, direction, gutterReservePx, endPaddingPx, lineIndex)
            // Rows 0 and 1 are phrase and explanation; sub-column rows are shifted by 2, so only
            // rows up to 7 are measured.
            val rowItems = (0 until 8).map { row ->
                columns.flatMap { it.itemsInRow(row) }
            }
            val rowBaselinePx = rowItems.map { items -> items.maxOfOrNull { it.firstBaselinePx.toInt() } ?: 0 }
            val rowHeightPx = rowItems.map { items ->
                appearance.lineHeightPxFor(items.maxOfOrNull { it.heightPx } ?: 0)
            }
            // One more entry than rows: entry r is the top of row r and the last is the total
            // height, e.g. heights 20, 15 give 0, 20, 35.
            val rowTopPx = rowHeightPx.runningFold(0) { top, height -> top + height }
            val firstBaselinePx = rowBaselinePx.first()
            var columnCursorPx = if (leftToRight) {
                lineStartPx
            } else {
                // Right-to-left lines fill from the right edge, with the cursor moving leftwards.
                maxWidthPx - lineEndPaddingPx(endPaddingPx, direction, gutterReservePx)
            }
            val words = mutableListOf<BibleScrollWord>()

            columns.forEachIndexed { columnIndex, column ->
                if (columnIndex > 0) columnCursorPx += if (leftToRight) columnGapPx else -columnGapPx
                val columnStartPx = if (leftToRight) columnCursorPx else columnCursorPx - column.widthPx
                columnCursorPx += if (leftToRight) column.widthPx else -column.widthPx
                val subColumnEdgePx = if (leftToRight) columnStartPx else columnStartPx + column.widthPx
                var cursorPx = subColumnEdgePx
                val columnWords = mutableListOf<BibleScrollWord>()
                column.subColumns.forEach { subColumn ->
                    subColumn.items.forEach { (row, item) ->
                        val itemStartPx = if (leftToRight) cursorPx else cursorPx - item.widthPx
                        // Rows 0 and 1 hold the phrase and the explanation; sub-column rows follow them.
                        columnWords.add(scrollWordAt(rowTopPx, rowBaselinePx, firstBaselinePx, item, itemStartPx, row + 2))
                    }
                    val advance = subColumn.widthPx + subColumnGapPx
                    cursorPx += if (leftToRight) advance else -advance
                }
                words.addAll(runWords(leftToRight, subColumnEdgePx, rowTopPx, rowBaselinePx, firstBaselinePx, column.phrase, 0))
                words.addAll(runWords(leftToRight, subColumnEdgePx, rowTopPx, rowBaselinePx, firstBaselinePx, column.explanation, 1))
                words.addAll(columnWords)
            }

            BibleScrollLine(
                kind = BibleContentWordKind.VERSE_TEXT,
                startIndent = 0,
                topSpacePx = when {
                    lineIndex == 0 -> rowGapPx + topSpacePx
                    // A line following a verse-number-only line gets no top gap.
                    laidOutLines[lineIndex - 1].singleOrNull()?.isVerseNumber == true -> 0
                    else -> rowGapPx
                },
                heightPx = rowTopPx.last(),
                baselineFromTopPx = firstBaselinePx,
                words = words,
                startPaddingPx = lineStartPx,
                contentWidthPx = (maxWidthPx -
                    lineStartPx -
                    lineEndPaddingPx(endPaddingPx, direction, gutterReservePx)
                    ).coerceAtLeast(1),
                isInterlinear = true
            )
        }
    }

}
