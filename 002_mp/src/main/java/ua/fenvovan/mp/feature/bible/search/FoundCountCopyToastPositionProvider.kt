/*
 * Supplies the popup offset for the found-count copy toast, using the anchor bounds fixed at
 * construction.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions the toast popup just below the anchor, right-aligned with it and
 * kept horizontally inside the window.
 */
internal class FoundCountCopyToastPositionProvider(
    private val anchorBounds: IntRect,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Uses the constructor's anchor bounds, not the callback's. The left edge lines up the
        // popup's right side with the anchor's, then is clamped into the window: anchor right 500,
        // popup 200 and window 400 give 300, clamped to 200. A popup wider than the window is
        // placed at 0.
        val right = (this.anchorBounds.right - popupContentSize.width).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val top = this.anchorBounds.bottom + 4
        return IntOffset(right, top)
    }
}
