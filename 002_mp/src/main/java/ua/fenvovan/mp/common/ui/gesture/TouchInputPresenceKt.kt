/*
 * Adds a pointer observer that latches the touch flag and then stops listening.
 */
@file:JvmName("TouchInputPresenceKt")

package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Listens for touch/stylus events so [TouchInputPresence.available] can turn
 * on as soon as they are seen.
 *
 * Observes on [PointerEventPass.Initial], so it records an event without
 * consuming it.
 */
fun Modifier.trackTouchInput(): Modifier {
    // Once the flag is true, the modifier is returned unchanged, so content composed later adds no
    // observer.
    if (TouchInputPresence.available) return this
    return pointerInput(Unit) {
        awaitPointerEventScope {
            // The loop ends after the first touch or stylus event, which finishes the coroutine.
            // Mouse events keep it waiting.
            while (!TouchInputPresence.available) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.changes.any { TouchInputPresence.isTouchPointer(it.type) }) {
                    TouchInputPresence.onTouchSeen()
                }
            }
        }
    }
}
