/*
 * Output of layout: whether limiting applies, plus the pixel width and left offset of the centered
 * column.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class WideWindowTextContentWidthLayout(
    val limitEnabled: Boolean,
    val availableWidthPx: Int,
    val contentWidthPx: Int,
    val contentOffsetXPx: Int,
)
