/*
 * Lets composables report themselves to a tracker supplied through a composition local: entering
 * composition calls onOverlayShown, leaving calls onOverlayHidden.
 */
package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Gets notified when an overlay is shown or hidden.
 */
interface UiOverlayTracker {
    fun onOverlayShown()

    fun onOverlayHidden()
}

/**
 * With no tracker provided, TrackUiOverlay does nothing.
 */
val LocalUiOverlayTracker = staticCompositionLocalOf<UiOverlayTracker?> { null }

@Composable
fun TrackUiOverlay(pausesBackgroundWork: Boolean = true) {
    if (!pausesBackgroundWork) return
    val tracker = LocalUiOverlayTracker.current ?: return
    // Keyed on tracker, so swapping trackers first hides on the old one, then shows on the new.
    DisposableEffect(tracker) {
        tracker.onOverlayShown()
        onDispose {
            tracker.onOverlayHidden()
        }
    }
}
