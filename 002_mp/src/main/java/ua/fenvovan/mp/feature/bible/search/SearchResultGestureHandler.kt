/*
 * Turns pointer input on a search result into tap, double-tap and long-press callbacks, and
 * mirrors each press into an interaction source as press, release or cancel events. Callbacks are
 * read from State when a gesture fires, so the latest lambdas run without restarting the pointer
 * handler.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class SearchResultGestureHandler(
    private val onDoubleTap: State<() -> Unit>,
    private val onLongPress: State<() -> Unit>,
    private val interactionSource: MutableInteractionSource,
    private val onTap: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { onTap.value() },
            onDoubleTap = { onDoubleTap.value() },
            onLongPress = { onLongPress.value() },
            onPress = { pressOffset ->
                val press = PressInteraction.Press(pressOffset)
                interactionSource.emit(press)
                val released = tryAwaitRelease()
                interactionSource.emit(
                    if (released) {
                        // Release is emitted only when the pointer lifted normally.
                        PressInteraction.Release(press)
                    } else {
                        // Cancel ends the press when the gesture was aborted, so the indication
                        // still stops.
                        PressInteraction.Cancel(press)
                    },
                )
            },
        )
    }
}
