/*
 * Turns pointer taps on a managed list row into selection callbacks. Outside selection mode a tap
 * applies the row and a long press starts selection mode; inside it, both toggle the row. A double
 * tap runs the optional custom action. Presses are also emitted into the interaction source, so
 * observers of it see the pressed state.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Shared tap / double-tap / long-press interaction for managed list rows.
 *
 * The handlers and the selection-mode flag arrive wrapped in [State] and are
 * read at event-fire time, so they always observe the latest values without
 * re-installing the gesture detector.
 */
internal class ManagedListGestureHandler(
    private val doubleTap: State<(() -> Unit)?>,
    private val selectionMode: State<Boolean>,
    private val selectForApply: State<() -> Unit>,
    private val toggleInSelection: State<() -> Unit>,
    private val enterSelection: State<() -> Unit>,
    private val interactionSource: MutableInteractionSource,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is supplied, detectTapGestures waits out the double-tap timeout
        // before calling onTap, so single taps fire with a short delay.
        detectTapGestures(
            onTap = {
                if (selectionMode.value) {
                    toggleInSelection.value()
                } else {
                    selectForApply.value()
                }
            },
            onDoubleTap = {
                val custom = doubleTap.value
                if (custom != null) {
                    // A custom double-tap action overrides the default behaviour, even in
                    // selection mode.
                    custom()
                } else if (!selectionMode.value) {
                    // With no custom action, a double tap outside selection mode acts like a tap,
                    // and inside selection mode it does nothing.
                    selectForApply.value()
                }
            },
            onLongPress = {
                if (selectionMode.value) {
                    // In selection mode, a long press behaves exactly like a tap.
                    toggleInSelection.value()
                } else {
                    enterSelection.value()
                }
            },
            onPress = { offset ->
                val press = PressInteraction.Press(offset)
                interactionSource.emit(press)
                val released = tryAwaitRelease()
                interactionSource.emit(
                    if (released) PressInteraction.Release(press) else PressInteraction.Cancel(press),
                )
            },
        )
    }
}
