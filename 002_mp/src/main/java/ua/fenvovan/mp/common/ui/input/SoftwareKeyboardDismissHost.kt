package ua.fenvovan.mp.common.ui.input

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Holds the focused editor's bounds and the keep zones (all in window coordinates) that decide
 * whether a tap at a given point should dismiss the software keyboard.
 */
class SoftwareKeyboardDismissHost {
    var owner: Any? by mutableStateOf(null)
    var focusedBoundsInWindow: Rect? = null
    val keepBoundsInWindow = mutableMapOf<Any, Rect>()

    fun shouldDismissForPoint(windowPosition: Offset): Boolean {
        // Without focused editor bounds no tap ever dismisses.
        val editor = focusedBoundsInWindow ?: return false
        if (editor.contains(windowPosition)) return false
        // Checks a copy of the zones, so map changes during the check don't affect it.
        return keepBoundsInWindow.values.toList().none { it.contains(windowPosition) }
    }
}
