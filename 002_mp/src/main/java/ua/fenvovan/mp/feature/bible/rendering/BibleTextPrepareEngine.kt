/*
 * Sets the contract for measuring and drawing Bible text. Only measure lacks a default, so an
 * implementation needs to supply just that; the other members fall back to drawing nothing,
 * returning null or zero edges, or, for withLayout, throwing.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection

/**
 * Measures and draws Bible text; [GlyphBibleTextPrepareEngine] is the default implementation.
 */
interface BibleTextPrepareEngine {

    /**
     * Defaults allow any width from 0 up to Int.MAX_VALUE, soft wrapping and any number of lines.
     */
    fun measure(
        text: String,
        style: BibleTextStyle,
        density: Density,
        direction: TextDirection,
        minWidthPx: Int = 0,
        maxWidthPx: Int = Int.MAX_VALUE,
        softWrap: Boolean = true,
        maxLines: Int = Int.MAX_VALUE,
        lineHeightRatio: Float = 1f,
    ): BiblePreparedTextMetrics

    /**
     * The default calls error, which throws IllegalStateException before block runs, so callers
     * may use this only with an engine that overrides it.
     */
    fun <R> withLayout(
        text: String,
        style: BibleTextStyle,
        density: Density,
        direction: TextDirection,
        minWidthPx: Int = 0,
        maxWidthPx: Int = Int.MAX_VALUE,
        softWrap: Boolean = true,
        maxLines: Int = Int.MAX_VALUE,
        block: (TextLayoutResult) -> R,
    ): R = error("Bible canvas text is measured and drawn with glyph runs")

    /**
     * Takes the same sizing arguments as measure; the default draws nothing.
     */
    fun drawWrapped(
        scope: DrawScope,
        text: String,
        style: BibleTextStyle,
        density: Density,
        direction: TextDirection,
        topLeft: Offset,
        minWidthPx: Int = 0,
        maxWidthPx: Int = Int.MAX_VALUE,
        softWrap: Boolean = true,
        maxLines: Int = Int.MAX_VALUE,
        lineHeightRatio: Float = 1f,
    ) = Unit

    /**
     * The default returns null, so callers must handle missing bounds for the range from start up
     * to endExclusive.
     */
    fun wrappedRangeBounds(
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        maxWidthPx: Int,
        start: Int,
        endExclusive: Int,
        lineHeightRatio: Float = 1f,
    ): BibleScrollWordContentBounds? = null

    /** Draws one unwrapped line of [text] at the given position. */
    fun drawSingleLine(
        scope: DrawScope,
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        leftPx: Float,
        topPx: Float,
    ) = Unit

    /** The first and last edges of a span within an unwrapped line. */
    fun singleLineSpanEdgesPx(
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        start: Int,
        endExclusive: Int,
    ): Pair<Float, Float> = 0f to 0f
}
