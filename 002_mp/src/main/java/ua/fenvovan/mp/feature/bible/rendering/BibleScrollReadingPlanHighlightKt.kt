@file:JvmName("BibleScrollReadingPlanHighlightKt")

package ua.fenvovan.mp.feature.bible.rendering

import ua.fenvovan.mp.domain.bible.content.TextDirection

/**
 * X offset and width for the reading-plan bar.
 *
 * Left-to-right lines: the bar is placed against the canvas's right edge (x = canvas width - bar width, at least 0).
 *
 * Right-to-left lines: the bar is placed against the canvas's left edge (x = 0).
 */
internal fun readingPlanBarWindowEdgePlacement(
    canvasWidthPx: Float,
    barWidthPx: Float,
    lineDirection: TextDirection,
): Pair<Float, Float> {
    // A negative bar width is clamped to 0, so neither the width nor the offset goes negative.
    val width = barWidthPx.coerceAtLeast(0f)
    return if (lineDirection == TextDirection.RIGHT_TO_LEFT) {
        Pair(0f, width)
    } else {
        // Example: canvas 100 and bar 8 give x = 92. A bar wider than the canvas is pinned at x =
        // 0.
        val leftEdge = (canvasWidthPx - width).coerceAtLeast(0f)
        Pair(leftEdge, width)
    }
}
