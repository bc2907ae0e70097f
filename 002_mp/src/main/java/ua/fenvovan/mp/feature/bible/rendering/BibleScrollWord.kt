package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.content.TextDirection
import ua.fenvovan.mp.domain.commentary.CommentaryHyperlinkData

/**
 * Сравнение подсвеченного слова с конкретным слотом снимка. Если известна точная позиция,
 * сверяется она; для частей слова при несовпадении позиции допускается сравнение по
 * [BibleWordKey] и, если задан, по kind.
 */
internal fun isWordActivationHighlighted(
    lineIndex: Int,
    wordIndex: Int,
    word: BibleScrollWord,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation?,
): Boolean {
    // A known location alone decides for whole words, so a mismatch returns false even when the
    // key matches.
    if (highlightedScrollWordLocation != null) {
        val isHitInstance = highlightedScrollWordLocation.lineIndex == lineIndex &&
            highlightedScrollWordLocation.wordIndex == wordIndex
        if (isHitInstance || !word.isWordPart) return isHitInstance
    }
    // Reached when the location is unknown, or for a word part at another slot, e.g. highlight (2,
    // 5) and part at (3, 0).
    if (highlightedWordKey != word.key) return false
    if (highlightedWordKind == null) return true
    return word.kind == highlightedWordKind
}

/**
 * One laid-out word of a scroll line. Positions are in content space: [xPx] is the word's left
 * edge, [baselineOffsetPx] its top relative to the line baseline. A word split over two rows is
 * built once per row; each part keeps the whole word's text in [wholeWordText].
 */
data class BibleScrollWord(
    val chapterNumber: Int,
    val verseNumber: Int,
    val wordNumber: Int,
    val kind: BibleContentWordKind,
    val text: String,
    val direction: TextDirection,
    val typography: BibleTextStyle,
    val activationKinds: Set<BibleContentWordActivationType>,
    val xPx: Int,
    val widthPx: Int,
    val baselineOffsetPx: Int,
    val heightPx: Int,
    val markerContent: String? = null,
    val attachedStrongNumbers: String? = null,
    val strongNumberTopic: String? = null,
    val activationHighlightLeadingSkipPx: Int = 0,
    val commentaryHyperlink: CommentaryHyperlinkData? = null,
    val glyphsClippedToWidth: Boolean = false,
    val wholeWordText: String? = null,
    val partStartInWord: Int = 0,
    val continuesOnNextRow: Boolean = false,
) {
    val key: BibleWordKey
        get() = BibleWordKey(chapterNumber, verseNumber, wordNumber)

    /** True for one row's part of a word split over rows. */
    val isWordPart: Boolean
        get() = wholeWordText != null

    /** The whole word's text, also for a part. */
    val fullText: String
        get() = wholeWordText ?: text

    val isIndividualWordSelectionTarget: Boolean
        get() = text.isNotEmpty() && wordNumber > 0 && kind.isIndividualWordSelectionTarget()

    /**
     * The part of [startOffset]..<[endOffsetExclusive] (offsets in the whole word) shown by this
     * word, as offsets in [text]; null when none of it is shown here.
     */
    fun partRangeOf(startOffset: Int, endOffsetExclusive: Int): IntRange? {
        val start = (startOffset - partStartInWord).coerceAtLeast(0)
        val end = (endOffsetExclusive - partStartInWord).coerceAtMost(text.length)
        return if (start < end) start until end else null
    }

    internal fun textBoundsInContentSpace(line: BibleScrollLine): BibleScrollWordContentBounds {
        val topPx = line.scrollY + line.wordTopPx(this)
        return BibleScrollWordContentBounds(
            left = xPx.toFloat(),
            top = topPx.toFloat(),
            right = (xPx + widthPx).toFloat(),
            bottom = (topPx + heightPx).toFloat(),
        )
    }

    /** Text bounds grown by the touch padding. */
    internal fun activationBoundsInContentSpace(
        line: BibleScrollLine,
        horizontalPaddingPx: Int,
        verticalPaddingPx: Int,
    ): BibleScrollWordContentBounds {
        val bounds = textBoundsInContentSpace(line)
        return BibleScrollWordContentBounds(
            left = bounds.left - horizontalPaddingPx,
            top = bounds.top - verticalPaddingPx,
            right = bounds.right + horizontalPaddingPx,
            bottom = bounds.bottom + verticalPaddingPx,
        )
    }

    /** Activation bounds without the leading part the highlight skips. */
    internal fun activationHighlightBoundsInContentSpace(
        line: BibleScrollLine,
        horizontalPaddingPx: Int,
        verticalPaddingPx: Int,
    ): BibleScrollWordContentBounds {
        val bounds = activationBoundsInContentSpace(line, horizontalPaddingPx, verticalPaddingPx)
        return when (direction) {
            TextDirection.LEFT_TO_RIGHT -> bounds.copy(left = bounds.left + activationHighlightLeadingSkipPx)
            TextDirection.RIGHT_TO_LEFT -> bounds.copy(right = bounds.right - activationHighlightLeadingSkipPx)
        }
    }
}
