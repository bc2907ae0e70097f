/*
 * Two modifiers scroll a BibleScrollController from vertical drags: one passes drags to Compose
 * scrollable over the controller's scrollableState with direction reversed, the other lets the
 * platform gesture handler report each vertical delta and scrolls by it directly.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.gesture.LocalPlatformPointerGestures

/**
 * Canvas-friendly drag scrolling via Compose [scrollable] gestures.
 */
@Composable
internal fun Modifier.bibleWindowScrollDrag(
    controller: BibleScrollController,
): Modifier = scrollable(
    state = controller.scrollableState,
    orientation = Orientation.Vertical,
    reverseDirection = true,
)

@Composable
internal fun Modifier.bibleWindowScrollDragOverlay(
    controller: BibleScrollController,
): Modifier {
    val platformGestures = LocalPlatformPointerGestures.current
    return with(platformGestures) {
        // The callback is remembered per controller, so recompositions keep the same lambda until
        // the controller changes.
        applyBibleWindowScrollDragOverlay(
        onDragDeltaY = remember(controller) {
            { deltaY: Float ->
                val target = (controller.drawOffsetPx + deltaY).roundToInt()
                    .coerceIn(0, controller.maxScrollY)
                // Target is draw offset plus delta, rounded, then clamped to 0..maxScrollY; e.g.
                // offset 100, delta 7.6, max 105 gives 105.
                controller.scrollToUser(target)
            }
        },
        )
    }
}
