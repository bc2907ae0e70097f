/*
 * Helpers around the glyph engine: a default-engine factory, a draw wrapper over drawWrapped, a
 * test for whether text fits one unwrapped glyph run, and the pitch of wrapped rows.
 */
@file:JvmName("BibleTextPrepareEngineKt")

package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import kotlin.jvm.JvmName
import kotlin.math.roundToInt
import ua.fenvovan.mp.domain.bible.content.BibleTextStyle
import ua.fenvovan.mp.domain.bible.content.TextDirection

/** Creates the default glyph-run engine. */
internal fun BibleTextPrepareEngine(): BibleTextPrepareEngine = GlyphBibleTextPrepareEngine()

/**
 * Draws [text] at [topLeft] through [engine]; empty text draws nothing.
 */
internal fun DrawScope.drawPreparedBibleText(
    engine: BibleTextPrepareEngine,
    text: String,
    style: BibleTextStyle,
    density: Density,
    direction: TextDirection,
    topLeft: Offset,
    minWidthPx: Int = 0,
    maxWidthPx: Int,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    lineHeightRatio: Float = 1f,
) {
    // Empty text never reaches the engine.
    if (text.isEmpty()) return
    // Arguments go by position, so the same-typed minWidthPx, maxWidthPx and maxLines must stay in
    // drawWrapped's order.
    engine.drawWrapped(
        this,
        text,
        style,
        density,
        direction,
        topLeft,
        minWidthPx,
        maxWidthPx,
        softWrap,
        maxLines,
        lineHeightRatio,
    )
}

/**
 * With softWrap true, maxLines 3 and width 200 this gives false; width Int.MAX_VALUE or maxLines 1
 * gives true.
 */
internal fun measuresAsSingleGlyphRun(
    softWrap: Boolean,
    maxLines: Int,
    maxWidthPx: Int,
): Boolean = !(maxLines > 1 && softWrap) || maxWidthPx >= Int.MAX_VALUE

/**
 * Same rule as lineHeightPxFor: 20 px at ratio 1.25 gives 25; 1 px at 0.1 rounds to 0 and is
 * raised to 1; zero or negative heights pass through.
 */
internal fun wrapRowPitchPx(measuredHeightPx: Int, lineHeightRatio: Float): Int =
    if (measuredHeightPx <= 0) measuredHeightPx
    else (measuredHeightPx * lineHeightRatio).roundToInt().coerceAtLeast(1)
