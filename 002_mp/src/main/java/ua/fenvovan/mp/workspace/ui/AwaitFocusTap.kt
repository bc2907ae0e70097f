/*
 * Suspends until the first pointer down, then calls onFocus once.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.awaitFocusTap(onFocus: () -> Unit) {
    // Already consumed downs count too, so a press handled elsewhere still focuses.
    awaitFirstDown(requireUnconsumed = false)
    onFocus()
}
