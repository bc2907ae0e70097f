/*
 * Computes where a tooltip popup goes: centred horizontally on its anchor, 8 pixels above it when
 * there is room, otherwise 8 pixels below, then clamped inside the window.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class WindowControlTooltipPositionProvider : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: anchor left 100 and width 40 with popup width 60 gives 100 + (40 - 60) / 2 =
        // 90.
        val centeredX = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        // When the popup is wider than the window, the upper bound drops to 0, so x pins to the
        // left edge.
        val x = centeredX.coerceIn(
            minimumValue = 0,
            maximumValue = (windowSize.width - popupContentSize.width).coerceAtLeast(minimumValue = 0),
        )

        // Place the tooltip above the anchor if it fits, otherwise below it.
        val preferredAboveY = anchorBounds.top - popupContentSize.height - 8
        val y = if (preferredAboveY >= 0) preferredAboveY else anchorBounds.bottom + 8

        return IntOffset(
            x = x,
            y = y.coerceIn(
                minimumValue = 0,
                maximumValue = (windowSize.height - popupContentSize.height).coerceAtLeast(minimumValue = 0),
            ),
        )
    }
}
