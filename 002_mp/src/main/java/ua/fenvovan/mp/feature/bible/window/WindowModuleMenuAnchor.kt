/*
 * Keeps one nullable window-space rectangle in Compose snapshot state, so readers recompose when
 * it changes; callers change it only through report and clear.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect

/**
 * Holds the module button's bounds in the window so a menu can be anchored to it.
 */
@Stable
class WindowModuleMenuAnchor {
    private val moduleButtonBoundsInWindowState = mutableStateOf<Rect?>(null)

    var moduleButtonBoundsInWindow: Rect?
        get() = moduleButtonBoundsInWindowState.value
        private set(value) {
            moduleButtonBoundsInWindowState.value = value
        }

    fun report(boundsInWindow: Rect) {
        // Skipping equal bounds avoids a state write, so repeated identical reports trigger no
        // recomposition.
        if (moduleButtonBoundsInWindow != boundsInWindow) {
            moduleButtonBoundsInWindow = boundsInWindow
        }
    }

    fun clear(boundsInWindow: Rect?) {
        // Clears only on a match, so a stale clear leaves newer bounds in place; null clears
        // nothing.
        if (moduleButtonBoundsInWindow == boundsInWindow) {
            moduleButtonBoundsInWindow = null
        }
    }
}
