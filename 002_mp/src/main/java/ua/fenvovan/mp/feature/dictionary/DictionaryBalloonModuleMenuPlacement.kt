/*
 * Turns the measured trigger, balloon and host rectangles into whole-pixel bounds for the module
 * menu. Every result stays inside the union of those rectangles, clipped to the area minus the
 * margin. The horizontal edge follows the trigger first, then the balloon. The vertical side is
 * chosen by comparing the free space above and below the trigger.
 */
package ua.fenvovan.mp.feature.dictionary

import androidx.compose.ui.geometry.Rect
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Places the balloon's module menu below or above its trigger, within the region covered by the
 * host, the balloon and the trigger. The menu width never exceeds that region.
 */
internal data class DictionaryBalloonModuleMenuPlacement(
    val leftPx: Int,
    val topPx: Int,
    val widthPx: Int,
    val maxHeightPx: Int,
    val growsUpward: Boolean,
) {
    companion object {
        fun of(
            moduleButtonBounds: Rect?,
            balloonBounds: Rect,
            hostBounds: Rect,
            preferredWidthPx: Float,
            areaWidthPx: Int,
            areaHeightPx: Int,
            marginPx: Float,
        ): DictionaryBalloonModuleMenuPlacement {
            // The host is always included, but a balloon equal to Rect.Zero is left out so that it
            // cannot stretch the union to the origin.
            val coveredRects = buildList {
                add(hostBounds)
                if (balloonBounds != Rect.Zero) add(balloonBounds)
                moduleButtonBounds?.let(::add)
            }
            val coveredBounds = Rect(
                coveredRects.minOf(Rect::left),
                coveredRects.minOf(Rect::top),
                coveredRects.maxOf(Rect::right),
                coveredRects.maxOf(Rect::bottom),
            )
            val contentLeft = max(coveredBounds.left, marginPx)
            // Right and bottom are kept at least 1px past left and top, so width and max height
            // stay positive even when the covered region lies outside the margined area.
            val contentRight = max(contentLeft + 1f, min(coveredBounds.right, areaWidthPx - marginPx))
            val contentTop = max(coveredBounds.top, marginPx)
            val contentBottom = max(contentTop + 1f, min(coveredBounds.bottom, areaHeightPx - marginPx))
            val width = min(preferredWidthPx, contentRight - contentLeft).coerceAtLeast(1f)
            val left = when {
                moduleButtonBounds != null -> moduleButtonBounds.left
                // Without a trigger the menu is right-aligned to the balloon, or else to the
                // content. The clamp below keeps the full width inside the content range.
                balloonBounds != Rect.Zero -> balloonBounds.right - width
                else -> contentRight - width
            }.coerceIn(contentLeft, max(contentLeft, contentRight - width))
            var top = contentTop
            var bottom = contentBottom
            var growsUpward = false
            if (moduleButtonBounds != null) {
                val below = max(moduleButtonBounds.bottom, hostBounds.top) + marginPx
                val above = min(moduleButtonBounds.top, hostBounds.bottom) - marginPx
                val belowHeight = contentBottom - below
                val aboveHeight = above - contentTop
                val controlPanelIsTop = moduleButtonBounds.center.y <= hostBounds.center.y
                // A trigger in the host's upper half opens upward only when the space below is
                // under half the space above, e.g. 100px below versus 300px above. A trigger in
                // the lower half opens upward unless the space above is under half the space
                // below.
                if (if (controlPanelIsTop) belowHeight < aboveHeight / 2f else aboveHeight >= belowHeight / 2f) {
                    bottom = above.coerceIn(contentTop + 1f, contentBottom)
                    growsUpward = true
                } else {
                    top = below.coerceIn(contentTop, contentBottom - 1f)
                }
            }

            return DictionaryBalloonModuleMenuPlacement(
                leftPx = left.roundToInt(),
                topPx = top.roundToInt(),
                widthPx = width.roundToInt(),
                maxHeightPx = (bottom - top).roundToInt().coerceAtLeast(1),
                growsUpward = growsUpward,
            )
        }
    }
}
