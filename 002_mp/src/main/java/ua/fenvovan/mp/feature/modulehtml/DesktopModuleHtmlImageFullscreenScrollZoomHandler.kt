/*
 * Turns mouse-wheel scroll events into fixed zoom steps on the scale and offset state passed in,
 * with applyZoomFactor applying each step.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DesktopModuleHtmlImageFullscreenScrollZoomHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // Runs until the pointer input coroutine is cancelled, handling one event per pass.
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != PointerEventType.Scroll) continue
                // Reads only the first change's vertical delta; a missing change counts as 0 and
                // is skipped.
                val scrollY = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
                if (scrollY == 0f) continue
                // Scrolling up zooms in, scrolling down zooms out
                val factor = if (scrollY < 0f) 1.1f else 1f / 1.1f
                applyZoomFactor(scale = scale, offset = offset, zoom = factor)
                // Marks the changes consumed once the zoom is applied.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
