/*
 * Keeps one observable flag saying whether touch or stylus input is in use. It is seeded from the
 * platform guess and latched on by the pointer modifier, and Compose readers recompose when it
 * flips.
 */
package ua.fenvovan.mp.common.ui.gesture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerType

/**
 * Tracks whether this device uses touch/stylus input at all.
 *
 * Starts from the platform's own guess ([platformReportsTouchScreen]) and
 * becomes `true` the first time a touch or a stylus pointer is used. It never
 * goes back to `false`.
 *
 * Touch and stylus are treated alike.
 */
object TouchInputPresence {
    var available: Boolean by mutableStateOf(platformReportsTouchScreen())
        private set

    /** Called by [trackTouchInput] when a touch or stylus event is seen. */
    fun onTouchSeen() {
        // The guard skips writing when the flag is already true, so observers see at most one
        // change.
        if (!available) available = true
    }

    /**
     * Mouse and any other pointer type count as non-touch.
     */
    fun isTouchPointer(type: PointerType): Boolean =
        type == PointerType.Touch || type == PointerType.Stylus
}
