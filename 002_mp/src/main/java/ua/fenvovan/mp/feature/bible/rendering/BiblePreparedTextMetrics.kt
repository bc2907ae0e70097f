/*
 * Pixel size and first baseline of prepared text; row height defaults to total height.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class BiblePreparedTextMetrics(
    val widthPx: Int,
    val heightPx: Int,
    val firstBaselinePx: Float,
    val rowHeightPx: Int = heightPx,
)
