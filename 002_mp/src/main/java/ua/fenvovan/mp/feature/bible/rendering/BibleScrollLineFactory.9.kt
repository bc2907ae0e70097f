package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.BibleContentWord
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle

class BibleScrollLineFactory {
    private class InterlinearSubColumn(
        val items: Map<Int, VerseMeasureItem>,
    ) {
        /**
         * An empty sub-column measures 0 px wide.
         */
        val widthPx: Int = items.values.maxOfOrNull { it.widthPx } ?: 0
    }

    class InterlinearWordColumn(
        val phrase: List<BibleContentWord>,
        val explanation: List<BibleContentWord>,
        val subColumns: List<Map<Int, BibleContentWord>>,
    )

    private data class VerseMeasureRow(
        val rowIndex: Int,
        val items: MutableList<VerseMeasureItem> = mutableListOf(),
        var widthPx: Int = 0,
        var gutterReservePx: Int = 0,
    )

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
         * A split word shows only its part's text.
         */
        val text: String
            get() = part?.text ?: word.text

        /** Narrows the glyph width so the item with its insets fits the remaining row width, marking it as clipped. */
        fun clampedToRemainingRowWidthPx(remainingRowWidthPx: Int): VerseMeasureItem {
            val maxGlyphWidthPx =
                (remainingRowWidthPx - leadingInsetPx - trailingPaddingPx).coerceAtLeast(1)
            // An item that already fits is returned as is, keeping its clipped flag.
            if (widthPx <= maxGlyphWidthPx) return this
            return copy(widthPx = maxGlyphWidthPx, glyphsClippedToWidth = true)
        }
    }

    private data class WordPart(
        val text: String,
        val startInWord: Int,
        val continuesOnNextRow: Boolean,
    )
}
