/*
 * Bundles a balloon's placement, pixel sizes for its buttons, corners, pointer halves, border and
 * elevation, and its two colors.
 */
package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.graphics.Color

internal data class BalloonDrawState(
    val placement: BalloonPlacement,
    val buttonsWidthPx: Float,
    val cornerRadiusPx: Float,
    val pointerRootHalfWidthPx: Float,
    val pointerTipHalfWidthPx: Float,
    val borderWidthPx: Float,
    val elevationPx: Float,
    val backgroundColor: Color,
    val borderColor: Color,
)
