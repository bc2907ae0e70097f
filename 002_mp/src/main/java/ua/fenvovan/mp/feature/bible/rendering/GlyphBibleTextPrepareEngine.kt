/*
 * Lays out, measures and draws text through a glyph run, either as one unwrapped run or as lines
 * split by the run's wrapping. The measure, drawWrapped and wrappedRangeBounds methods work the
 * same way: measuresAsSingleGlyphRun picks the single-run path, and otherwise the row pitch comes
 * from measuring a single space through wrapRowPitchPx. Because they share that pitch, measured
 * height, drawn rows and range bounds line up. Right-to-left lines are right-aligned inside
 * maxWidthPx, and drawGlyphs adds an underline rectangle after each run when the style asks for
 * one.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection
import kotlin.math.ceil

/**
 * Glyph text path: lays out and draws text through [BibleGlyphRun].
 */
internal class GlyphBibleTextPrepareEngine(
    private val glyphRun: BibleGlyphRun = BibleGlyphRun(),
) : BibleTextPrepareEngine {

    override fun measure(
        text: String,
        style: BibleTextStyle,
        density: Density,
        direction: TextDirection,
        minWidthPx: Int,
        maxWidthPx: Int,
        softWrap: Boolean,
        maxLines: Int,
        lineHeightRatio: Float,
    ): BiblePreparedTextMetrics {
        // On the single-run path the run's own metrics are kept and only the width is raised to
        // minWidthPx, with a negative minimum treated as 0.
        if (measuresAsSingleGlyphRun(softWrap = softWrap, maxLines = maxLines, maxWidthPx = maxWidthPx)) {
            val m = glyphRun.measure(text, style, direction)
            return m.copy(widthPx = maxOf(m.widthPx, minWidthPx.coerceAtLeast(0)))
        }
        val lines = glyphRun.wrappedLines(text, style, direction, maxWidthPx, maxLines)
        // A space gives a row height and baseline that do not depend on the text, so every wrapped
        // row uses the same pitch.
        val sample = glyphRun.measure(" ", style, direction)
        val lineHeight = wrapRowPitchPx(sample.heightPx, lineHeightRatio)
        // The width is the widest line rounded up, but never less than minWidthPx. The height
        // counts at least one row and is at least 1px, so with three lines and a pitch of 20 the
        // height is 60, and with no lines it is one pitch.
        return BiblePreparedTextMetrics(
            widthPx = maxOf(
                lines.maxOfOrNull { ceil(it.widthPx).toInt() } ?: 0,
                minWidthPx.coerceAtLeast(0),
            ),
            heightPx = (lines.size.coerceAtLeast(1) * lineHeight).coerceAtLeast(1),
            firstBaselinePx = sample.firstBaselinePx,
            rowHeightPx = sample.heightPx,
        )
    }

    override fun drawWrapped(
        scope: DrawScope,
        text: String,
        style: BibleTextStyle,
        density: Density,
        direction: TextDirection,
        topLeft: Offset,
        minWidthPx: Int,
        maxWidthPx: Int,
        softWrap: Boolean,
        maxLines: Int,
        lineHeightRatio: Float,
    ) {
        // Empty text draws nothing on either path.
        if (text.isEmpty()) return
        if (measuresAsSingleGlyphRun(softWrap = softWrap, maxLines = maxLines, maxWidthPx = maxWidthPx)) {
            drawGlyphs(scope, text, style, direction, topLeft.x, topLeft.y)
            return
        }
        val lines = glyphRun.wrappedLines(text, style, direction, maxWidthPx, maxLines)
        if (lines.isEmpty()) return
        // This must be the same pitch that measure uses, so row index times pitch lands inside the
        // measured height.
        val lineH = wrapRowPitchPx(glyphRun.measure(" ", style, direction).heightPx, lineHeightRatio).toFloat()
        val widthRow = maxWidthPx.toFloat()
        lines.forEachIndexed { index, line ->
            val lx = if (direction == TextDirection.RIGHT_TO_LEFT) {
                // Right-to-left lines are pushed to the right edge by the leftover width. For
                // example, a 300px row with a 120px line starts at x+180, and a line wider than
                // the row starts at x.
                topLeft.x + (widthRow - line.widthPx).coerceAtLeast(0f)
            } else {
                topLeft.x
            }
            drawGlyphs(scope, line.text, style, direction, lx, topLeft.y + (index * lineH))
        }
    }

    override fun wrappedRangeBounds(
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        maxWidthPx: Int,
        start: Int,
        endExclusive: Int,
        lineHeightRatio: Float,
    ): BibleScrollWordContentBounds? {
        // Lines are requested without a maxLines cap, so bounds can fall on any wrapped row.
        val lines = glyphRun.wrappedLines(text, style, direction, maxWidthPx)
        if (lines.isEmpty()) return null
        val lineH = wrapRowPitchPx(glyphRun.measure(" ", style, direction).heightPx, lineHeightRatio).toFloat()
        val widthRow = maxWidthPx.toFloat()
        val clampedStart = start.coerceIn(0, text.length)
        val clampedEnd = endExclusive.coerceIn(0, text.length)
        // The infinite starting values mark that no line has been hit yet, and if they are still
        // there after the loop the result is null.
        var left = Float.POSITIVE_INFINITY
        var top = Float.POSITIVE_INFINITY
        var right = Float.NEGATIVE_INFINITY
        var bottom = Float.NEGATIVE_INFINITY
        lines.forEachIndexed { index, line ->
            val lineRangeStart = maxOf(clampedStart, line.start)
            val lineRangeEnd = minOf(clampedEnd, line.endExclusive)
            if (lineRangeStart >= lineRangeEnd) return@forEachIndexed
            val localStart = lineRangeStart - line.start
            val localEnd = lineRangeEnd - line.start
            // Advances are measured inside the line's own text, from the line's start.
            val startAdvance = glyphRun.advancePx(line.text, style, direction, localStart)
            val endAdvance = glyphRun.advancePx(line.text, style, direction, localEnd)
            val lineLeft = if (direction == TextDirection.RIGHT_TO_LEFT) {
                (widthRow - line.widthPx).coerceAtLeast(0f)
            } else {
                0f
            }
            // In right-to-left text the advances count from the line's right edge. With lineLeft
            // 180, width 120 and advances 10 and 50, the result is l=250 and r=290.
            val l = if (direction == TextDirection.RIGHT_TO_LEFT) {
                lineLeft + line.widthPx - endAdvance
            } else {
                lineLeft + startAdvance
            }
            val r = if (direction == TextDirection.RIGHT_TO_LEFT) {
                lineLeft + line.widthPx - startAdvance
            } else {
                lineLeft + endAdvance
            }
            // Each touched row widens the union, so a range across two rows gives one rectangle
            // covering both rows.
            val t = index * lineH
            left = minOf(left, l)
            top = minOf(top, t)
            right = maxOf(right, r)
            bottom = maxOf(bottom, t + lineH)
        }
        if (left == Float.POSITIVE_INFINITY) return null
        return BibleScrollWordContentBounds(left = left, top = top, right = right, bottom = bottom)
    }

    override fun drawSingleLine(
        scope: DrawScope,
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        leftPx: Float,
        topPx: Float,
    ) {
        if (text.isEmpty()) return
        drawGlyphs(scope, text, style, direction, leftPx, topPx)
    }

    override fun singleLineSpanEdgesPx(
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        start: Int,
        endExclusive: Int,
    ): Pair<Float, Float> {
        if (text.isEmpty()) return 0f to 0f
        val safeStart = start.coerceIn(0, text.length)
        val safeEnd = endExclusive.coerceIn(0, text.length)
        // The total advance lets right-to-left edges be mirrored. With a total of 100 and advances
        // of 20 and 40, the edges are 60 to 80.
        val total = glyphRun.advancePx(text, style, direction, text.length)
        val startEdge = glyphRun.advancePx(text, style, direction, safeStart)
        val endEdge = glyphRun.advancePx(text, style, direction, safeEnd)
        return if (direction == TextDirection.RIGHT_TO_LEFT) {
            (total - endEdge) to (total - startEdge)
        } else {
            startEdge to endEdge
        }
    }

    private fun drawGlyphs(
        scope: DrawScope,
        text: String,
        style: BibleTextStyle,
        direction: TextDirection,
        leftPx: Float,
        topPx: Float,
    ) {
        glyphRun.draw(scope, text, style, direction, leftPx, topPx)
        // Blank text gets no underline. The thickness and offset scale with font size but are at
        // least 1px, so a 20px font gives a 1.2px stroke 2px below the baseline, as wide as the
        // text's full advance.
        if (style.underline && text.isNotBlank()) {
            val m = glyphRun.measure(text, style, direction)
            val baseline = topPx + m.firstBaselinePx
            val thickness = maxOf(1f, style.fontSizePx * UNDERLINE_THICKNESS_EM)
            val underlineTop = baseline + maxOf(1f, style.fontSizePx * UNDERLINE_OFFSET_EM)
            scope.drawRect(
                color = Color(bibleTextColorArgbInt(style.colorArgb)),
                topLeft = Offset(leftPx, underlineTop),
                size = Size(
                    width = glyphRun.advancePx(text, style, direction, text.length),
                    height = thickness,
                ),
            )
        }
    }

    /**
     * These fractions are multiplied by fontSizePx in drawGlyphs.
     */
    private companion object {
        /** Underline stroke height as a fraction of [BibleTextStyle.fontSizePx]. */
        const val UNDERLINE_THICKNESS_EM = 0.06f

        /** Underline vertical offset from baseline as a fraction of [BibleTextStyle.fontSizePx]. */
        const val UNDERLINE_OFFSET_EM = 0.10f
    }
}
