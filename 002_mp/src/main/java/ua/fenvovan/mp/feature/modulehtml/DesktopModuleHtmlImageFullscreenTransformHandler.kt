/*
 * Passes each pinch and drag to applyZoomFactor, which updates the scale and offset state given to
 * this handler.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DesktopModuleHtmlImageFullscreenTransformHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Passing false leaves panZoomLock off, so pan and zoom can apply together; centroid and
        // rotation are ignored.
        detectTransformGestures(false) { _, pan, zoom, _ ->
            applyZoomFactor(scale = scale, offset = offset, zoom = zoom, pan = pan)
        }
    }
}
