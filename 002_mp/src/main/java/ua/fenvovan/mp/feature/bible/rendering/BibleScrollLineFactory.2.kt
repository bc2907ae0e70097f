package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.TextDirection

/**
 * Turns BibleContentBlock values into BibleScrollLine rows, choosing a layout path by block kind.
 */
class BibleScrollLineFactory {

    /**
     * Dispatches on block.kind. Kinds without a branch of their own go through verseLinesForBlock
     * with leftDoubleQuoteIsClosing false and no justification.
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
                if (wordLevelTree) {
                wordWrappedLinesForBlock(
                    block = block,
                    contentWidthPx = contentWidthPx,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    kind = block.kind,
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
                    kind = BibleContentWordKind.SUBHEADING,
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
                // The end padding is computed first because the start padding is clamped against
                // it together with the content width.
                val startPaddingPx = clampedStartPaddingPx(
                    contentWidthPx = contentWidthPx,
                    startPaddingPx = horizontalStartPaddingPx(
                        block = block,
                        rowIndex = 0,
                        appearance = appearance,
                    ),
                    endPaddingPx = endPaddingPx,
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
            BibleContentWordKind.CROSS_REFERENCE -> crossReferenceColumnLinesForBlock(
                block = block,
                contentWidthPx = contentWidthPx,
                verticalSpaceBeforePx = verticalSpaceBeforePx,
                appearance = appearance,
                textPrepareEngine = textPrepareEngine,
                density = density,
            )
            // The interlinear path receives no justification, so justification only affects
            // non-interlinear verse text.
            BibleContentWordKind.VERSE_TEXT -> if (interlinear) {
                interlinearLinesForBlock(
                    block = block,
                    contentWidthPx = contentWidthPx,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    appearance = appearance,
                    textPrepareEngine = textPrepareEngine,
                    density = density,
                    annotationGutterReserveForWord = annotationGutterReserveForWord,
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
        // Direction and style come from the first word and the block kind. They are used here only
        // to measure the 'L' for the gutter.
        val firstWord = block.words.firstOrNull()
        val direction = firstWord?.direction ?: TextDirection.LEFT_TO_RIGHT
        val style = appearance.styleForKind(block.kind)
        // `all` is true for an empty word list, so an empty block also takes this marker-only
        // path. The early return also keeps `maxOf` below from ever running on an empty list,
        // where it would throw.
        val markerOnlyBlock = block.words.all { draftWord -> draftWord.text.isEmpty() }
        if (markerOnlyBlock) {
            // Marker-only words get zero geometry and keep their own typography instead of a style
            // from appearance.
            val words = block.words.map { draftWord ->
                BibleScrollWord(
                    chapterNumber = draftWord.chapterNumber,
                    verseNumber = draftWord.verseNumber,
                    wordNumber = draftWord.wordNumber,
                    kind = draftWord.kind,
                    text = draftWord.text,
                    direction = draftWord.direction,
                    style = draftWord.typography,
                    activationKinds = draftWord.activationKinds,
                    contentStartX = 0,
                    contentWidthPx = 0,
                    offsetX = 0,
                    widthPx = 0,
                    markerContent = draftWord.markerContent,
                )
            }
            // A zero-height line still keeps verticalSpaceBeforePx and the full content width, so
            // the markers stay in the list in block order.
            return listOf(
                BibleScrollLine(
                    blockKind = block.kind,
                    rowIndex = 0,
                    verticalSpaceBeforePx = verticalSpaceBeforePx,
                    heightPx = 0,
                    words = words,
                    contentStartX = 0,
                    contentWidthPx = contentWidthPx,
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
            contentWidthPx = Int.MAX_VALUE,
        ).widthPx.coerceAtLeast(1)
        // The reserve is taken over the whole block, so every line of the block
        // gets the same gutter and the markers line up in one column.
        val markerSideReservePx = block.words.maxOf { draftWord ->
            if (annotationGutterReserveForWord.invoke(draftWord) <= 0) 0
            else appearance.annotationMarkerWidthPx + letterLSpacePx
        }
        // Every word gets the same block-wide reserve, even words whose own reserve was zero. For
        // example, with annotationMarkerWidthPx 12 and an 'L' 7 px wide, any positive reserve in
        // the block gives 19 px to all words, and none gives 0. leftDoubleQuoteIsClosing is left
        // at its default here.
        return wordWrappedLinesForBlock(
            block = block,
            contentWidthPx = contentWidthPx,
            verticalSpaceBeforePx = verticalSpaceBeforePx,
            appearance = appearance,
            textPrepareEngine = textPrepareEngine,
            density = density,
            kind = block.kind,
            styleForWord = { word -> appearance.styleForKind(word.kind) },
            annotationGutterReserveForWord = { markerSideReservePx },
        )
    }

    /**
     * Lays out the whole block as one BibleScrollLine. The word texts are joined with single
     * spaces and measured once within the available width, so heightPx covers every row the text
     * wraps to.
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
        // The first word decides the direction. An empty block is laid out left to right with
        // empty text.
        val firstWord = block.words.firstOrNull()
        val direction = firstWord?.direction ?: TextDirection.LEFT_TO_RIGHT
        val text = block.words.joinToString(" ") { it.text }
        val style = appearance.styleForKind(block.kind)
        // Padding wider than the content would leave zero or negative width, so the width is held
        // at 1 px at least. For example, 300 − 16 − 16 gives 268, while 20 − 16 − 16 gives 1.
        val availableWidthPx = (contentWidthPx - horizontalStartPaddingPx - horizontalEndPaddingPx)
            .coerceAtLeast(1)
        val singleLineMeasurement = textPrepareEngine.measure(
            text = text,
            style = style,
            density = density,
            direction = direction,
            availableWidthPx = availableWidthPx,
            contentWidthPx = availableWidthPx,
            lineHeightRatio = appearance.lineHeightRatio,
        )
        val lineHeightPx = singleLineMeasurement.heightPx
        // In right-to-left text the end side is on the left, so the text area starts after the end
        // padding.
        val textAreaStartPx = when (direction) {
            TextDirection.LEFT_TO_RIGHT -> horizontalStartPaddingPx
            TextDirection.RIGHT_TO_LEFT -> horizontalEndPaddingPx
        }
        // Words carry no layout of their own here. Each word starts at the block's text area with
        // offset 0 and spans the whole available width.
        val words = block.words.map { draftWord ->
            BibleScrollWord(
                chapterNumber = draftWord.chapterNumber,
                verseNumber = draftWord.verseNumber,
                wordNumber = draftWord.wordNumber,
                kind = draftWord.kind,
                text = draftWord.text,
                direction = draftWord.direction,
                style = appearance.styleForKind(draftWord.kind),
                activationKinds = draftWord.activationKinds,
                contentStartX = textAreaStartPx,
                contentWidthPx = availableWidthPx,
                offsetX = 0,
                widthPx = lineHeightPx,
                markerContent = draftWord.markerContent,
                attachedStrongNumbers = draftWord.attachedStrongNumbers,
                strongNumberTopic = draftWord.strongNumberTopic,
                0,
                commentaryHyperlink = draftWord.commentaryHyperlink,
            )
        }
        // The joined text is kept as fallbackText on the line, alongside the per-word entries.
        return BibleScrollLine(
            blockKind = block.kind,
            rowIndex = 0,
            verticalSpaceBeforePx = verticalSpaceBeforePx,
            heightPx = lineHeightPx,
            words = words,
            fallbackText = text,
            contentStartX = textAreaStartPx,
            contentWidthPx = availableWidthPx,
        )
    }

    /**
     * The kind is always VERSE_TEXT here. This includes the fallback branch of linesForBlock, so
     * blocks of other kinds are wrapped as verse text while each word keeps the style of its own
     * kind.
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
        kind = BibleContentWordKind.VERSE_TEXT,
        styleForWord = { word -> appearance.styleForKind(word.kind) },
        annotationGutterReserveForWord = annotationGutterReserveForWord,
        leftDoubleQuoteIsClosing = leftDoubleQuoteIsClosing,
        justification = justification,
    )

}
