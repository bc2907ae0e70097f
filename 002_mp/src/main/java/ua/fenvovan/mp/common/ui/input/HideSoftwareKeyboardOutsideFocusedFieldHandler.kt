package ua.fenvovan.mp.common.ui.input

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass

// Прячет клавиатуру, когда жест сместился дальше touchSlop или был отпущен,
// а host решает, что для точки нажатия (в координатах окна) фокус надо снять.
// Нажатие ловится в Initial-фазе, дальнейшие события — в Final-фазе.
internal class HideSoftwareKeyboardOutsideFocusedFieldHandler(
    private val host: SoftwareKeyboardDismissHost,
    private val hideKeyboard: () -> Unit,
    private val coordinates: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {

    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false and the Initial pass let the press be seen even if a child
            // consumes it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Владелец в момент нажатия: если он сменится во время жеста, клавиатуру не трогаем.
            val ownerAtDown = host.owner
            var dismissedThisGesture = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Final)
                // If the original pointer is missing from the event, the gesture is abandoned.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!dismissedThisGesture && host.owner == ownerAtDown) {
                    val layoutCoordinates = coordinates.value
                    if (layoutCoordinates != null && layoutCoordinates.isAttached) {
                        // down.position is local to this node.
                        val windowPosition = layoutCoordinates.localToWindow(down.position)
                        // Distance is measured from the press point: with slop 8, a move of (6, 8)
                        // gives 10 and counts.
                        val moved = (change.position - down.position).getDistance() > touchSlop
                        val released = !change.pressed
                        if ((moved || released) && host.shouldDismissForPoint(windowPosition)) {
                            hideKeyboard()
                            // The keyboard is hidden at most once per gesture, even if later moves
                            // also qualify.
                            dismissedThisGesture = true
                        }
                    }
                }
                if (!change.pressed) break
            }
        }
    }
}
