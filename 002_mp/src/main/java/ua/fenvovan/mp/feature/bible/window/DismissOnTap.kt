package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes a full tap gesture and dismisses; a cancelled gesture does nothing
internal class DismissOnTap(private val onDismiss: () -> Unit) {
    suspend fun AwaitPointerEventScope.invoke() {
        // Unconsumed is not required, so the tap is seen even after another handler consumed the
        // down.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Consuming down and up keeps this tap from reaching other handlers.
        down.consume()
        val up = waitForUpOrCancellation() ?: return
        up.consume()
        onDismiss()
    }
}
