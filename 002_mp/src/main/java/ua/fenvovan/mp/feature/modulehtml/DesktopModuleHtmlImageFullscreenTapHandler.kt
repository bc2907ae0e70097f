/*
 * Calls resetZoom on the scale and offset state passed in when the image is double-tapped.
 */
package ua.fenvovan.mp.feature.modulehtml

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DesktopModuleHtmlImageFullscreenTapHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onDoubleTap is set, so single taps and long presses do nothing here.
        detectTapGestures(
            onDoubleTap = { resetZoom(scale, offset) },
        )
    }
}
