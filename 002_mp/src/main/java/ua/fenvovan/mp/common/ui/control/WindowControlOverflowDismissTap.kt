package ua.fenvovan.mp.common.ui.control

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class WindowControlOverflowDismissTap(
    private val onDismiss: () -> Unit,
) {
    // Consumes one full tap and dismisses only if it was not cancelled.
    suspend fun AwaitPointerEventScope.invoke() {
        // Takes the press even if a child already consumed it, so taps on children still dismiss.
        awaitFirstDown(requireUnconsumed = false).consume()
        // Null means the gesture was cancelled, so no dismiss happens.
        waitForUpOrCancellation()?.consume() ?: return
        onDismiss()
    }
}
