/*
 * Fixed sizes for the column-width feature: default, minimum and activation widths, plus the
 * boundary strip, guide line, grip marks and snap buttons. The helpers turn these sizes into pixel
 * distances measured from the guide line's center, and snapButtonSideInsetDp adds the snap button
 * and its gaps to get a per-side inset.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions

object WideWindowTextContentWidthDimensions {
    private const val referencePixelsPerInch = 96f
    private const val defaultWidthInches = 6.25f

    // Default text column width: 6.25 inches at the reference 96 px per inch.
    val defaultMaxWidth: Dp = (referencePixelsPerInch * defaultWidthInches).dp
    /**
     * minimumContentWidthDp caps this at the available width.
     */
    val minimumContentWidth: Dp = 240.dp
    /**
     * shouldLimit needs the width to be strictly greater than this.
     */
    val enableWhenAvailableWidthExceeds: Dp = 640.dp

    val boundaryTouchStripWidth: Dp = UiDimensions.narrowerControlButtonWidth
    val boundaryGuideLineWidth: Dp = 2.dp

    val boundaryGripMarkLength: Dp = 27.dp
    val boundaryGripMarkThickness: Dp = 3.dp
    val boundaryGripToLineGap: Dp = 2.dp
    val boundaryGripMarkCount: Int = 2

    const val boundaryHeldStrokeScale: Float = 2f

    val snapToEdgeButtonGap: Dp = UiDimensions.spaceSm
    val snapToEdgeButtonHeight: Dp = UiDimensions.iconButtonSize
    val snapToEdgeButtonWidth: Dp = snapToEdgeButtonHeight / 2f

    fun gripMarkCenterOffsetPx(density: Density): Float = with(density) {
        // The line width is doubled and then halved, giving its radius when drawn at twice its
        // width.
        val lineRadius = boundaryGuideLineWidth.toPx() * 2f / 2f
        val markRadius = boundaryGripMarkThickness.toPx() * 2f / 2f
        lineRadius + markRadius + boundaryGripToLineGap.toPx()
    }

    fun gripOuterExtentPx(density: Density): Float {
        val markRadius = with(density) { boundaryGripMarkThickness.toPx() * 2f / 2f }
        return gripMarkCenterOffsetPx(density) + markRadius
    }

    /**
     * Keeps the boundary far enough from both window edges that its touch strip stays on screen.
     * Example: half-strip 20 px and 1000 px available clamp x to 20..980. If the window is too
     * narrow for that range, x is returned unchanged.
     */
    fun visibleBoundaryXPx(boundaryXPx: Int, availableWidthPx: Int, density: Density): Int {
        val stripHalfWidthPx = with(density) {
            (boundaryTouchStripWidth / 2f).roundToPx()
        }
        val maxBoundaryX = availableWidthPx - stripHalfWidthPx
        if (maxBoundaryX <= stripHalfWidthPx) return boundaryXPx
        return boundaryXPx.coerceIn(stripHalfWidthPx, maxBoundaryX)
    }

    fun snapButtonSideInsetDp(density: Density): Dp =
        with(density) { gripOuterExtentPx(density).toDp() } + snapToEdgeButtonGap + snapToEdgeButtonWidth + snapToEdgeButtonGap
}
