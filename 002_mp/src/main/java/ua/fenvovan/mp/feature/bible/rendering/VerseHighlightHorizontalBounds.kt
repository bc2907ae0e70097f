/*
 * Pairs left and right pixel edges as floats for a highlight span.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class VerseHighlightHorizontalBounds(
    val leftPx: Float,
    val rightPx: Float,
)
