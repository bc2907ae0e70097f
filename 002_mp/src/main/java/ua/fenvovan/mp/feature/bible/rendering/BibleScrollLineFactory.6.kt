package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextPunctuation
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.strong.strongNumberActivationHighlightSkipPrefix

class BibleScrollLineFactory {

    /**
     * Lays out cross-reference words in equal-width columns, one line per row. Only the first row
     * uses the caller's gap; later rows use line spacing.
     */
    private fun crossReferenceColumnLinesForBlock(
        block: BibleContentBlock,
        contentWidthPx: Int,
        firstLineGapBeforePx: Int,
        appearance: BibleTextAppearance,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
    ): List<BibleScrollLine> {
        // Returns no lines for an empty block or a non-positive width.
        if (block.words.isEmpty() || contentWidthPx <= 0) return emptyList()
        // The first word's direction decides column order for the whole block.
        val direction = block.words.first().direction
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
        // The gap is measured with the first word's style only.
        val crossReferenceSpacePx = crossReferenceSpaceBeforeAndAfterPx(
            style = measured.first().style,
            textPrepareEngine = textPrepareEngine,
            density = density,
            direction = direction,
        )
        // Every column cell is as wide as the widest word plus the gap. The minimum of 1 keeps the
        // division below from dividing by zero.
        val cellWidthPx = measured.maxOf { it.widthPx + crossReferenceSpacePx }.coerceAtLeast(1)
        // There is always at least one column, and never more columns than words. For example,
        // content 1000 with cells of 230 gives 4 columns, but 3 words give 3 columns of 333.
        var columnCount = (contentWidthPx / cellWidthPx).coerceAtLeast(1)
        if (columnCount > measured.size) columnCount = measured.size
        val columnWidthPx = contentWidthPx / columnCount
        // Capacity is the row count rounded up. For example, 10 words in 4 columns need 3 rows.
        val rowLines = ArrayList<BibleScrollLine>((measured.size + columnCount - 1) / columnCount)
        var index = 0

        while (index < measured.size) {
            val rowEnd = minOf(index + columnCount, measured.size)
            val rowItems = measured.subList(index, rowEnd)
            // Words in a row share the tallest first baseline, so mixed sizes sit on one line.
            val maxFirstBaseline = rowItems.maxOf { it.firstBaselinePx }
            val wordMetrics = rowItems.map { item ->
                val baselineFromTop = appearance.baselineOffsetPxForKind(
                    kind = item.word.kind,
                    itemFirstBaselinePx = item.firstBaselinePx,
                    maxFirstBaselinePx = maxFirstBaseline,
                )
                Triple(item, baselineFromTop, item.heightPx)
            }
            val rowHeightPx: Int
            val baselineFromTopPx: Int
            // The row's baseline and height are combined from the per-word values.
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
                // A word wider than its column gives a negative x, which is clamped to 0 so the
                // word starts at the row edge.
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
                    baselineFromTopPx = baselineFromTopPx,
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
                    indentStartPx = 0,
                    topGapPx = if (rowLines.isEmpty()) firstLineGapBeforePx else appearance.lineSpacingPx,
                    heightPx = appearance.lineHeightPxFor(rowHeightPx),
                    baselineFromTopPx = baselineFromTopPx,
                    words = scrollWords,
                    rowWidthPx = 0,
                    viewportWidthPx = contentWidthPx,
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
            typography = style,
            density = density,
            direction = direction,
            availableWidthPx = Int.MAX_VALUE,
        ).widthPx
        // The minimum of 1 keeps the gap positive even if the placeholder measures as zero.
        return (placeholderWidth * 2).coerceAtLeast(1)
    }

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
     * This mirrors the start padding, minus any first-line indent.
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
     * The minimum of 1 keeps a positive width for measuring even when the paddings exceed the
     * content.
     */
    private fun rowWidthPx(
        contentWidthPx: Int,
        horizontalStartPaddingPx: Int,
        horizontalEndPaddingPx: Int,
    ): Int = (contentWidthPx - horizontalStartPaddingPx - horizontalEndPaddingPx).coerceAtLeast(1)

    /**
     * Keeps at least 1 px between the start padding and the end padding. For example, with content
     * 100, end 30 and start 90, the start padding becomes 69.
     */
    private fun clampedStartPaddingPx(
        contentWidthPx: Int,
        horizontalStartPaddingPx: Int,
        horizontalEndPaddingPx: Int,
    ): Int = horizontalStartPaddingPx.coerceAtMost(
        (contentWidthPx - horizontalEndPaddingPx - 1).coerceAtLeast(0),
    )

    private fun isSuperscriptKind(kind: BibleContentWordKind): Boolean =
        kind == BibleContentWordKind.STRONG_NUMBER ||
            kind == BibleContentWordKind.MORPHOLOGY ||
            kind == BibleContentWordKind.FOOTNOTE_MARKER ||
            kind == BibleContentWordKind.COMMENTARY_HYPERLINK ||
            kind == BibleContentWordKind.REMARK_MARKER

    /**
     * Markers are a subset of the superscript kinds. Strong numbers and morphology are superscript
     * but are not markers.
     */
    private fun isMarkerKind(kind: BibleContentWordKind): Boolean =
        kind == BibleContentWordKind.FOOTNOTE_MARKER ||
            kind == BibleContentWordKind.COMMENTARY_HYPERLINK ||
            kind == BibleContentWordKind.REMARK_MARKER

    /**
     * The branch order matters. A verse number always gets a space. A marker gets a space unless
     * punctuation follows it. A non-marker before a marker gets the marker padding, at least 1 px.
     * Word-to-word spacing applies only when neither word is superscript. Any other superscript
     * pairing gets 0.
     */
    internal fun trailingPaddingPx(
        word: BibleContentWord,
        nextWord: BibleContentWord?,
        appearance: BibleTextAppearance,
        spaceWidthPx: Int,
        leftDoubleQuoteIsClosing: Boolean = false,
    ): Int = when {
        word.kind == BibleContentWordKind.VERSE_NUMBER -> spaceWidthPx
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
        nextWord != null &&
            isMarkerKind(nextWord.kind) &&
            !isMarkerKind(word.kind) ->
            appearance.markerLeadingPaddingPx.coerceAtLeast(1)
        !isSuperscriptKind(word.kind) &&
            (nextWord == null || !isSuperscriptKind(nextWord.kind)) -> {
            when {
                BibleTextPunctuation.isPunctuationBeforeWord(
                    text = word.text,
                    leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                ) -> 0
                nextWord != null &&
                    BibleTextPunctuation.isPunctuationAfterWord(
                        text = nextWord.text,
                        leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
                    ) -> 0
                word.kind == BibleContentWordKind.CROSS_REFERENCE &&
                    nextWord?.kind == BibleContentWordKind.CROSS_REFERENCE -> 0
                // A cross-reference with a leading inset brings its own spacing, so no space is
                // added before it.
                nextWord?.kind == BibleContentWordKind.CROSS_REFERENCE &&
                    nextWord.leadingInsetEmSpaces > 0 -> 0
                // Pieces of one verse with no trailing space stay joined without a gap.
                !word.endsWithSpace &&
                    nextWord != null &&
                    nextWord.chapterNumber == word.chapterNumber &&
                    nextWord.verseNumber == word.verseNumber -> 0
                else -> spaceWidthPx
            }
        }
        else -> 0
    }

    private fun spaceWidthPx(
        style: BibleTextStyle,
        direction: TextDirection,
        textPrepareEngine: BibleTextPrepareEngine,
        density: Density,
    ): Int = textPrepareEngine.measure(
        text = " ",
        typography = style,
        density = density,
        direction = direction,
        availableWidthPx = Int.MAX_VALUE,
    ).widthPx.coerceAtLeast(0)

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
        // Single-line measurement with no wrapping, capped at the row width.
        val metrics = textPrepareEngine.measure(
            text = text,
            typography = style,
            density = density,
            direction = word.direction,
            availableWidthPx = rowWidthPx,
            wrap = false,
            maxLines = 1,
        )
        // The inset may use a different style than the word text; by default it uses the same one.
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
            leadingInset = leadingInsetPx,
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
        if (emSpaces <= 0) return 0
        // The inset is the measured width of the inset string repeated once per
        // leadingInsetEmSpaces.
        val inset = " ".repeat(emSpaces)
        return textPrepareEngine.measure(
            text = inset,
            typography = style,
            density = density,
            direction = word.direction,
            availableWidthPx = Int.MAX_VALUE,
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
        if (word.kind != BibleContentWordKind.STRONG_NUMBER) return 0
        // Only strong numbers have a skip prefix, and an empty prefix means no skip.
        val skipPrefix = strongNumberActivationHighlightSkipPrefix(word.text)
        if (skipPrefix.isEmpty()) return 0
        val skipWidth = textPrepareEngine.measure(
            text = skipPrefix,
            typography = style,
            density = density,
            direction = word.direction,
            availableWidthPx = Int.MAX_VALUE,
        ).widthPx.coerceAtLeast(0)
        return skipWidth.coerceIn(0, measuredWidthPx.coerceAtLeast(0))
    }

}
