/*
 * Builds a pointer handler that maps a tap or a horizontal drag on a slider to a hue, from 0 at
 * the left edge to 1 at the right, and reports each update through onHueChanged.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal fun hueSliderPointerInput(
    onHueChanged: (Float) -> Unit,
): PointerInputEventHandler {
    fun PointerInputScope.updateFromX(x: Float) {
        val hue = (x / size.width).coerceIn(0f, 1f)
        onHueChanged(hue)
    }

    return {
        // Tap and drag detectors run as sibling coroutines so that either gesture updates the hue.
        // Drags consume their changes.
        coroutineScope {
            launch {
                detectTapGestures { offset ->
                    updateFromX(offset.x)
                }
            }
            launch {
                detectDragGestures { change, _ ->
                    change.consume()
                    updateFromX(change.position.x)
                }
            }
        }
    }
}
