package ua.fenvovan.mp.feature.bible.rendering

/** One visual line segment of a markup highlight overlay. */
data class MarkupHighlightRunBounds(
    val leftPx: Float,
    val rightPx: Float,
    val colorIndex: Int,
)
