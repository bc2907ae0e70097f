/*
 * Paints selection highlights for the Bible scroll view and turns touch positions into selection
 * events. Fully selected verses and runs of individually selected words are each drawn as
 * rectangles spanning the line's selection band, shifted up by the viewport scroll. Their
 * horizontal extents come from word positions in content space, widened by the gaps to
 * neighbouring words. Right-to-left lines swap which neighbour counts as "before" and "after". The
 * hit-testing helpers look up a word or verse in a BibleScrollLinesSnapshot and report it through
 * the caller's onEvent callback.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.bible.selection.BibleVerseSelection
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Draws one rectangle per fully selected verse on the line. For example, a line holding the end of
 * verse 3 and the start of verse 4, with only verse 4 selected, gets a single rectangle over verse
 * 4's part. Width and height are clamped to at least 1 px, so a degenerate band or word span still
 * leaves a visible mark.
 */
internal fun DrawScope.drawFullySelectedVerseBackgrounds(
    lineIndex: Int,
    lines: List<BibleScrollLine>,
    verseSelection: BibleVerseSelection,
    viewportScrollY: Int,
    selectionColor: Color,
    contentOriginXPx: Float,
    contentWidthPx: Float,
) {
    if (lineIndex !in lines.indices) return
    val line = lines[lineIndex]
    if (line.kind !in verseSelectionLineKinds || line.words.isEmpty()) return
    // groupBy keeps first-seen key order and the line order of words inside each group, so the
    // first and last entries of verseWords are the verse's first and last words on this line.
    val versesOnLine = line.words.groupBy { word ->
        BibleChapterVerse(word.chapterNumber, word.verseNumber)
    }
    val fullySelectedVerses = versesOnLine.filterKeys { verseSelection.isVerseSelected(it) }
    if (fullySelectedVerses.isEmpty()) return
    val band = selectionBandForLine(lineIndex, lines)
    val highlightTopPx = band.first - viewportScrollY
    val highlightBottomPx = band.last - viewportScrollY
    val canvasWidthPx = size.width
    fullySelectedVerses.forEach { (_, verseWords) ->
        val contentBounds = verseHighlightHorizontalBounds(
            line = line,
            verseWords = verseWords,
            contentWidthPx = contentWidthPx,
        )
        // Edges that reach the content edges are stretched to the canvas edges here, so a verse
        // that fills to the line end is highlighted across the side padding too.
        val bounds = verseHighlightBoundsInCanvas(
            contentBounds = contentBounds,
            contentOriginXPx = contentOriginXPx,
            contentWidthPx = contentWidthPx,
            canvasWidthPx = canvasWidthPx,
        )
        drawRect(
            color = selectionColor,
            topLeft = Offset(
                x = bounds.leftPx,
                y = highlightTopPx.toFloat(),
            ),
            size = Size(
                width = (bounds.rightPx - bounds.leftPx).coerceAtLeast(1f),
                height = (highlightBottomPx - highlightTopPx).toFloat().coerceAtLeast(1f),
            ),
        )
    }
}

/**
 * Unlike verse highlights, word runs are only shifted by contentOriginXPx and never stretched to
 * the canvas edges. Only VERSE_TEXT lines are considered.
 */
internal fun DrawScope.drawIndividuallySelectedWordBackgrounds(
    lineIndex: Int,
    lines: List<BibleScrollLine>,
    verseSelection: BibleVerseSelection,
    viewportScrollY: Int,
    selectionColor: Color,
    contentOriginXPx: Float,
) {
    if (lineIndex !in lines.indices) return
    val line = lines[lineIndex]
    if (line.kind != BibleContentWordKind.VERSE_TEXT || line.words.isEmpty()) return
    val band = selectionBandForLine(lineIndex, lines)
    val highlightTopPx = band.first - viewportScrollY
    val highlightBottomPx = band.last - viewportScrollY
    individualWordSelectionRunsOnLine(line, verseSelection).forEach { runBounds ->
        drawRect(
            color = selectionColor,
            topLeft = Offset(
                x = contentOriginXPx + runBounds.left,
                y = highlightTopPx.toFloat(),
            ),
            size = Size(
                width = (runBounds.right - runBounds.left).coerceAtLeast(1f),
                height = (highlightBottomPx - highlightTopPx).toFloat().coerceAtLeast(1f),
            ),
        )
    }
}

/**
 * Returns one content-space span per run of selected words whose indices in line.words are
 * consecutive. For example, selected words at indices 2, 3 and 5 give runs [2, 3] and [5]. A word
 * that is not a selection target breaks a run, because adjacency is judged on the full line index.
 */
internal fun individualWordSelectionRunsOnLine(
    line: BibleScrollLine,
    verseSelection: BibleVerseSelection,
): List<IndividualWordSelectionRunBounds> {
    val selectableWords = line.words.mapIndexedNotNull { index, word ->
        if (word.isIndividualWordSelectionTarget && verseSelection.isWordSelected(word.key)) {
            index to word
        } else {
            null
        }
    }
    if (selectableWords.isEmpty()) return emptyList()
    // Group selected words into runs of adjacent words on the line.
    val runs = mutableListOf<MutableList<Pair<Int, BibleScrollWord>>>()
    var currentRun = mutableListOf(selectableWords.first())
    for (index in 1 until selectableWords.size) {
        val (wordIndex, word) = selectableWords[index]
        val previousIndex = selectableWords[index - 1].first
        if (wordIndex == previousIndex + 1) {
            currentRun.add(wordIndex to word)
        } else {
            runs.add(currentRun)
            currentRun = mutableListOf(wordIndex to word)
        }
    }
    runs.add(currentRun)
    // The first word's direction decides the layout for the whole line.
    val isRightToLeft = line.words.first().direction == TextDirection.RIGHT_TO_LEFT
    return runs.map { run ->
        val boundsOnContent = run.map { (_, word) -> word.textBoundsInContentSpace(line) }
        // Taking the min and max over the run makes the span independent of visual order, which is
        // reversed on right-to-left lines.
        val textLeft = boundsOnContent.minOf { it.left }
        val textRight = boundsOnContent.maxOf { it.right }
        val horizontalBounds = individualWordRunHorizontalBounds(
            lineWords = line.words,
            firstWordIndex = run.first().first,
            lastWordIndex = run.last().first,
            wordLeftPx = textLeft,
            wordRightPx = textRight,
            isRightToLeft = isRightToLeft,
        )
        IndividualWordSelectionRunBounds(
            left = horizontalBounds.leftPx,
            right = horizontalBounds.rightPx,
        )
    }
}

/** Highlight bounds of a run of individually selected words, optionally including the surrounding spaces. */
internal fun individualWordRunHorizontalBounds(
    lineWords: List<BibleScrollWord>,
    firstWordIndex: Int,
    lastWordIndex: Int,
    wordLeftPx: Float,
    wordRightPx: Float,
    isRightToLeft: Boolean,
    includeOuterSpaces: Boolean = true,
): VerseHighlightHorizontalBounds {
    // The gap on the side of the first word is added to the leading edge. For example, on a
    // left-to-right line with the previous word ending at 92 and the run starting at 100, leftPx
    // becomes 92.
    val separatorBeforePx = if (includeOuterSpaces) {
        spaceBeforeWordOnLine(lineWords, firstWordIndex, isRightToLeft)
    } else {
        0f
    }
    val separatorAfterPx = if (includeOuterSpaces) {
        spaceAfterWordOnLine(lineWords, lastWordIndex, isRightToLeft)
    } else {
        0f
    }
    // On right-to-left lines the first word is the rightmost, so the "before" gap widens rightPx
    // instead of leftPx.
    return if (isRightToLeft) {
        VerseHighlightHorizontalBounds(
            leftPx = when (lastWordIndex) {
                lineWords.lastIndex -> wordLeftPx - separatorAfterPx
                else -> wordLeftPx
            },
            rightPx = wordRightPx + separatorBeforePx,
        )
    } else {
        VerseHighlightHorizontalBounds(
            leftPx = wordLeftPx - separatorBeforePx,
            rightPx = when (lastWordIndex) {
                lineWords.lastIndex -> wordRightPx + separatorAfterPx
                else -> wordRightPx
            },
        )
    }
}

/**
 * Computes a verse's span on one line in content space. When every word on the line belongs to the
 * same verse, the span is the full content width. Otherwise, an edge at the line's start or end
 * snaps to 0 or contentWidthPx. Interior edges widen by the gap to the neighbouring word, so the
 * highlights of adjacent verses meet.
 */
internal fun verseHighlightHorizontalBounds(
    line: BibleScrollLine,
    verseWords: List<BibleScrollWord>,
    contentWidthPx: Float,
): VerseHighlightHorizontalBounds {
    // Throws IllegalArgumentException on an empty list. The groupBy in
    // drawFullySelectedVerseBackgrounds never produces an empty group.
    require(verseWords.isNotEmpty())
    val lineWords = line.words
    val firstLineWord = lineWords.first()
    val wholeLineIsOneVerse = lineWords.all { word ->
        word.chapterNumber == firstLineWord.chapterNumber &&
            word.verseNumber == firstLineWord.verseNumber
    }
    if (wholeLineIsOneVerse) {
        return VerseHighlightHorizontalBounds(
            leftPx = 0f,
            rightPx = contentWidthPx,
        )
    }

    // indexOf matches by equality against the line's own word list. These indices decide whether
    // the verse touches the line's start or end.
    val firstVerseWordIndex = lineWords.indexOf(verseWords.first())
    val lastVerseWordIndex = lineWords.indexOf(verseWords.last())
    val wordLeftPx = verseWords.minOf { it.xPx }.toFloat()
    val wordRightPx = verseWords.maxOf { it.xPx + it.widthPx }.toFloat()
    val isRightToLeft = firstLineWord.direction == TextDirection.RIGHT_TO_LEFT
    val separatorBeforePx = spaceBeforeWordOnLine(
        lineWords = lineWords,
        wordIndex = firstVerseWordIndex,
        isRightToLeft = isRightToLeft,
    )
    val separatorAfterPx = spaceAfterWordOnLine(
        lineWords = lineWords,
        wordIndex = lastVerseWordIndex,
        isRightToLeft = isRightToLeft,
    )
    // Right-to-left mirrors the snapping. If the verse starts the line (index 0), its right edge
    // goes to contentWidthPx. If it ends the line, its left edge goes to 0.
    return if (isRightToLeft) {
        VerseHighlightHorizontalBounds(
            leftPx = when (lastVerseWordIndex) {
                lineWords.lastIndex -> 0f
                else -> wordLeftPx - separatorAfterPx
            },
            rightPx = when (firstVerseWordIndex) {
                0 -> contentWidthPx
                else -> wordRightPx + separatorBeforePx
            },
        )
    } else {
        VerseHighlightHorizontalBounds(
            leftPx = when (firstVerseWordIndex) {
                0 -> 0f
                else -> wordLeftPx - separatorBeforePx
            },
            rightPx = when (lastVerseWordIndex) {
                lineWords.lastIndex -> contentWidthPx
                else -> wordRightPx + separatorAfterPx
            },
        )
    }
}

/**
 * For example, with origin 16, content width 300 and canvas width 332, the content bounds (0, 120)
 * become (0, 136), and (120, 300) become (136, 332).
 */
internal fun verseHighlightBoundsInCanvas(
    contentBounds: VerseHighlightHorizontalBounds,
    contentOriginXPx: Float,
    contentWidthPx: Float,
    canvasWidthPx: Float,
): VerseHighlightHorizontalBounds {
    val leftPx = when {
        contentBounds.leftPx <= 0f -> 0f
        else -> contentOriginXPx + contentBounds.leftPx
    }
    val rightPx = when {
        contentBounds.rightPx >= contentWidthPx -> canvasWidthPx
        else -> contentOriginXPx + contentBounds.rightPx
    }
    return VerseHighlightHorizontalBounds(
        leftPx = leftPx,
        rightPx = rightPx,
    )
}

/**
 * Measures the horizontal gap between a word and the word before it in line order. On
 * right-to-left lines the previous word sits to the right, so the gap is previous.x minus the
 * current word's right edge. The first word yields 0, and overlaps are clamped to 0. For example,
 * on a left-to-right line, a previous word at x=40 with width 30 and a current word at x=76 give
 * 6.
 */
internal fun spaceBeforeWordOnLine(
    lineWords: List<BibleScrollWord>,
    wordIndex: Int,
    isRightToLeft: Boolean,
): Float {
    if (wordIndex <= 0) return 0f
    val previousWord = lineWords[wordIndex - 1]
    val currentWord = lineWords[wordIndex]
    return if (isRightToLeft) {
        (previousWord.xPx - currentWord.xPx - currentWord.widthPx).coerceAtLeast(0).toFloat()
    } else {
        (currentWord.xPx - previousWord.xPx - previousWord.widthPx).coerceAtLeast(0).toFloat()
    }
}

/**
 * Mirror of spaceBeforeWordOnLine using the next word. The last index, or any index beyond it,
 * yields 0.
 */
internal fun spaceAfterWordOnLine(
    lineWords: List<BibleScrollWord>,
    wordIndex: Int,
    isRightToLeft: Boolean,
): Float {
    if (wordIndex >= lineWords.lastIndex) return 0f
    val currentWord = lineWords[wordIndex]
    val nextWord = lineWords[wordIndex + 1]
    return if (isRightToLeft) {
        (currentWord.xPx - nextWord.xPx - nextWord.widthPx).coerceAtLeast(0).toFloat()
    } else {
        (nextWord.xPx - currentWord.xPx - currentWord.widthPx).coerceAtLeast(0).toFloat()
    }
}

/**
 * Sends ActionModeWordToggled for the selectable word under the point. Nothing is sent when the
 * hit test finds no word.
 */
internal fun toggleBibleScrollWordAt(
    snapshot: BibleScrollLinesSnapshot,
    contentOffsetX: Float,
    contentOffsetY: Float,
    horizontalPaddingPx: Int = 0,
    verticalPaddingPx: Int = 0,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    snapshot.findSelectableWordAtContentOffset(
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
    )?.let { word ->
        onEvent(
            BibleWindowUiEvent.ActionModeWordToggled(
                wordKey = word.key,
                wordKind = word.kind,
            ),
        )
    }
}

/**
 * Reports every selectable word the snapshot places between the word where painting began and the
 * word now under the point, together with the clearing flag. No event is sent if the point hits no
 * word or the range is empty.
 */
internal fun paintBibleScrollWordsAt(
    snapshot: BibleScrollLinesSnapshot,
    paintStartWordKey: BibleWordKey,
    contentOffsetX: Float,
    contentOffsetY: Float,
    clearing: Boolean = false,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    val targetWord = snapshot.findSelectableWordAtContentOffset(
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
    ) ?: return
    val wordsInRange = snapshot.selectableWordsInRange(
        startWordKey = paintStartWordKey,
        endWordKey = targetWord.key,
    )
    if (wordsInRange.isEmpty()) return
    onEvent(
        BibleWindowUiEvent.ActionModeWordsPainted(
            wordsInRange = wordsInRange,
            endWordKey = targetWord.key,
            clearing = clearing,
        ),
    )
}

/**
 * Sends ActionModeVerseToggled for the verse under the point. Nothing is sent when the snapshot
 * finds no verse there.
 */
internal fun toggleBibleScrollVerseAt(
    snapshot: BibleScrollLinesSnapshot,
    contentOffsetX: Float,
    contentOffsetY: Float,
    onEvent: (BibleWindowUiEvent) -> Unit,
) {
    snapshot.findVerseAtContentOffset(
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
    )?.let { verse ->
        onEvent(BibleWindowUiEvent.ActionModeVerseToggled(verse))
    }
}
