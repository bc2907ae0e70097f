package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Places a popup at the bottom center of the window:
 * - x is centered on screen
 * - y is aligned so the popup bottom sits [bottomMarginPx] above the window bottom
 * Both coordinates are kept inside the window.
 */
internal class BottomCenterToastPositionProvider(
    private val bottomMarginPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Centered offset, e.g. window 1080 wide and popup 400 gives x = 340. The upper bound is
        // floored at 0 so a popup wider than the window gets x = 0 instead of coerceIn throwing on
        // min > max.
        val x = ((windowSize.width - popupContentSize.width) / 2)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        // E.g. height 2000, popup 100, margin 50 gives y = 1850. A margin larger than the free
        // space clamps y to 0.
        val y = (windowSize.height - popupContentSize.height - bottomMarginPx)
            .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}
