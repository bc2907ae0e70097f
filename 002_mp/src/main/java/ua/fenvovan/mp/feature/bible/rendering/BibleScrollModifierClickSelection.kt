package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Keyboard-modifier click gestures for the scroll page: a primary click with Ctrl/Cmd and/or Shift held.
 *
 * **Owns only the matched modifier-click gesture** (via [awaitPointerEvent] on the [PointerEventPass.Initial]
 * pass so it sees the event before the scrollable's drag/fling recognizer, and consumes it so the tap only
 * fires the click and never also scrolls): a non-precise press, or a **bare** primary click, passes
 * through untouched (scrolling preserved). [resolveAction] maps `(ctrl, shift)` to the tap handler — or
 * null when there is none, letting other gestures (tap / long-press) through. The gesture is dropped once
 * the pointer moves beyond the touch slop.
 */
internal fun Modifier.bibleScrollModifierClickSelection(
    isPrecise: (type: PointerType) -> Boolean,
    resolveAction: (ctrl: Boolean, shift: Boolean) -> ((tap: Offset) -> Unit)?,
): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        // Listens even if another handler already consumed the down, and on the Initial pass so
        // this runs before the scrollable's recognizer.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val buttons = currentEvent.buttons
        if (!isPrecise(down.type) || !buttons.isPrimaryPressed) return@awaitEachGesture

        val keyboard = currentEvent.keyboardModifiers
        // Meta counts as Ctrl, so Cmd-click and Ctrl-click resolve to the same action.
        val ctrl = keyboard.isCtrlPressed || keyboard.isMetaPressed
        val shift = keyboard.isShiftPressed
        if (!ctrl && !shift) return@awaitEachGesture // other gestures (tap/long-press) own bare clicks

        val action = resolveAction(ctrl, shift) ?: return@awaitEachGesture // no handler → passthrough
        // Consumed only once a handler exists, so unhandled combinations still reach scrolling and
        // tap gestures.
        down.consume()
        val touchSlop = viewConfiguration.touchSlop
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // The pointer is no longer reported, so the gesture ends without firing.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            // The action fires on release, at the press position rather than the release position.
            if (!change.pressed) {
                change.consume()
                action(down.position)
                return@awaitEachGesture
            }
            // Moving past the slop makes this a drag, so the action never fires.
            if ((change.position - down.position).getDistance() > touchSlop) return@awaitEachGesture
        }
    }
}
