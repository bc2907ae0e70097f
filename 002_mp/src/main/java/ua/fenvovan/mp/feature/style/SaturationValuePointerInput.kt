/*
 * Builds a pointer handler for a two-dimensional picker. The position of a tap or drag becomes
 * saturation, rising from left to right, and value, rising from bottom to top. Both are clamped to
 * 0..1 and reported together through onSaturationValueChanged.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal fun saturationValuePointerInput(
    onSaturationValueChanged: (Float, Float) -> Unit,
): PointerInputEventHandler {
    fun PointerInputScope.updateFromPosition(position: Offset) {
        // Positions outside the box are clamped, so dragging past the right edge still reports
        // saturation 1.
        val s = (position.x / size.width).coerceIn(0f, 1f)
        // Value is highest at the top edge and falls toward the bottom.
        val v = 1f - (position.y / size.height).coerceIn(0f, 1f)
        onSaturationValueChanged(s, v)
    }

    return {
        // Tap and drag detection run in parallel, so a single tap and a continuous drag both
        // update the picker.
        coroutineScope {
            launch {
                detectTapGestures { offset ->
                    updateFromPosition(offset)
                }
            }
            launch {
                detectDragGestures { change, _ ->
                    change.consume()
                    updateFromPosition(change.position)
                }
            }
        }
    }
}
