package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Positions a [Popup] so the panel's right edge sits at the anchor's left edge, and its bottom edge
 * sits at the anchor's bottom edge (lifted by [contentLiftPx]).
 *
 * X and Y are clamped so the panel stays within the window.
 */
internal class LeftOfAnchorBottomAlignedPopupPositionProvider(
    private val contentLiftPx: Int = 0,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // coerceAtLeast(0) keeps the clamp range valid when the popup is larger than the window.
        // coerceIn would throw if max were below 0, so the popup pins to 0 instead.
        val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
        val maxY = (windowSize.height - popupContentSize.height).coerceAtLeast(0)
        val desiredX = anchorBounds.left - popupContentSize.width
        // Bottom-align at anchor.bottom; [contentLiftPx] adds an upward offset.
        val desiredY = anchorBounds.bottom - popupContentSize.height - contentLiftPx
        // Example: anchor left 100 and popup width 250 give desiredX -150, clamped to 0. The panel
        // then overlaps the anchor instead of leaving the window.
        return IntOffset(
            x = desiredX.coerceIn(0, maxX),
            y = desiredY.coerceIn(0, maxY),
        )
    }
}
