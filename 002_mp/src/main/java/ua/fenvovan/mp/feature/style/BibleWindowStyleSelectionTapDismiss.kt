/*
 * Pointer-input helper that calls a dismiss callback on the first pointer press.
 */
package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitTapToDismiss(onDismiss: () -> Unit) {
    // With requireUnconsumed false, a press that a child has already consumed still leads to
    // dismissal.
    awaitFirstDown(requireUnconsumed = false)
    onDismiss()
}
