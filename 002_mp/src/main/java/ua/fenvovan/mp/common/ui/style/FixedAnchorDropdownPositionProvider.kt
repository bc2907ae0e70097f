/*
 * Computes where a dropdown popup opens next to its anchor inside the window, choosing a side by
 * the room available and clamping to the horizontal inset and the minimum top minY. Besides
 * returning the offset, each call reports usable room through onSideRoom, and through onEndRoom
 * when pinned to the anchor's start, so the caller can size the content. END places the popup
 * beside the anchor; the other positions place it above or below.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Positions an interface dropdown relative to its anchor bounds, keeping it inside the window. */
internal class FixedAnchorDropdownPositionProvider(
    private val anchorPosition: InterfaceDropdownAnchorPosition,
    private val contentOffset: DpOffset,
    private val density: Density,
    private val minY: Int,
    private val horizontalInsetPx: Int,
    private val startAtAnchorEndInsetPx: Int,
    private val onSideRoom: (Int) -> Unit,
    private val onEndRoom: (Int) -> Unit
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {
        val offsetX = with(density) { contentOffset.x.roundToPx() }
        val offsetY = with(density) { contentOffset.y.roundToPx() }
        val popupWidth = popupContentSize.width
        val popupHeight = popupContentSize.height
        val horizontalMin = horizontalInsetPx.coerceAtLeast(0)
        // Max is raised to min when the popup is wider than the window minus the insets, so the
        // later coerceIn calls get a valid range.
        val horizontalMax = (windowSize.width - popupWidth - horizontalInsetPx).coerceAtLeast(horizontalMin)
        // Alignment.Start with the popup width aligns the popup to the anchor's start edge: for left
        // 100, width 40 and popup width 30, the popup's left is 100 in LTR and 110 in RTL.
        val anchorLeftAligned = anchorBounds.left + Alignment.Start.align(
            size = popupWidth,
            space = anchorBounds.width,
            layoutDirection = layoutDirection
        )
        val leftAligned = anchorLeftAligned + offsetX
        // A non-negative startAtAnchorEndInsetPx pins the popup to the anchor's start edge,
        // ignoring the content offset and the horizontal clamp; e.g. LTR, window width 800, inset
        // 16, anchor left 200: onEndRoom gets 584 and x is 200.
        val x = if (startAtAnchorEndInsetPx >= 0) {
            if (layoutDirection == LayoutDirection.Ltr) {
                onEndRoom(
                    (windowSize.width - startAtAnchorEndInsetPx - anchorBounds.left)
                        .coerceAtLeast(0)
                )
                anchorBounds.left.coerceAtLeast(0)
            } else {
                onEndRoom(
                    (anchorBounds.right - startAtAnchorEndInsetPx)
                        .coerceAtLeast(0)
                )
                (anchorBounds.right - popupWidth).coerceAtLeast(0)
            }
        } else {
            leftAligned.coerceIn(horizontalMin, horizontalMax)
        }

        if (anchorPosition == InterfaceDropdownAnchorPosition.END) {
            val endRoom = if (layoutDirection == LayoutDirection.Ltr) {
                (windowSize.width - anchorBounds.right).coerceAtLeast(0)
            } else {
                anchorBounds.left.coerceAtLeast(0)
            }
            val startRoom = if (layoutDirection == LayoutDirection.Ltr) {
                anchorBounds.left.coerceAtLeast(0)
            } else {
                (windowSize.width - anchorBounds.right).coerceAtLeast(0)
            }
            // Opens toward the end side if the popup fits there or that side has at least as much
            // room; e.g. LTR, window 1000, anchor 700..900, popup 250: end room 100, start room
            // 700, so x becomes 450 minus offsetX.
            val openAtEnd = endRoom >= popupWidth || endRoom >= startRoom
            val endX = if (layoutDirection == LayoutDirection.Ltr) {
                if (openAtEnd) anchorBounds.right + offsetX else anchorBounds.left - popupWidth - offsetX
            } else {
                if (openAtEnd) anchorBounds.left - popupWidth - offsetX else anchorBounds.right + offsetX
            }
            onSideRoom((windowSize.height - minY).coerceAtLeast(0))
            // Top lines up with the anchor, moved up so the bottom stays in the window, but never
            // above minY.
            val y = anchorBounds.top
                .coerceAtMost((windowSize.height - popupHeight).coerceAtLeast(minY))
                .coerceAtLeast(minY)
            return IntOffset(endX.coerceIn(horizontalMin, horizontalMax), y)
        }

        val spaceBelow = (windowSize.height - anchorBounds.bottom).coerceAtLeast(0)
        val spaceAbove = (anchorBounds.top - minY).coerceAtLeast(0)
        // BELOW stays below unless the popup doesn't strictly fit and above has more room; ABOVE
        // goes below only when above can't exceed the popup height and below has at least as much
        // room; AUTO takes the roomier side, ties going below.
        val dropBelow = when (anchorPosition) {
            InterfaceDropdownAnchorPosition.BELOW -> spaceBelow > popupHeight || spaceBelow >= spaceAbove
            InterfaceDropdownAnchorPosition.ABOVE -> spaceAbove <= popupHeight && spaceAbove <= spaceBelow
            InterfaceDropdownAnchorPosition.AUTO -> spaceBelow >= spaceAbove
            InterfaceDropdownAnchorPosition.END -> false
        }

        // Reports the chosen side's room minus the vertical offset, e.g. 300 below with offset 8
        // reports 292.
        onSideRoom(((if (dropBelow) spaceBelow else spaceAbove) - offsetY).coerceAtLeast(0))

        val y = if (dropBelow) {
            (anchorBounds.bottom + offsetY)
                .coerceAtMost((windowSize.height - popupHeight).coerceAtLeast(minY))
        } else {
            (anchorBounds.top - popupHeight - offsetY)
                .coerceAtLeast(minY)
        }
        return IntOffset(x, y)
    }
}
