package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.coerceAtLeast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Tracks whether any in-tree floating popup is open within this subtree.
 * Each [onPopupShown] must be balanced by [onPopupHidden] when the popup hides; the count never drops below zero.
 */
@Stable
class InTreePopupRegistry {
    private var openCount by mutableIntStateOf(0)

    val isAnyOpen: Boolean
        get() = openCount > 0

    fun onPopupShown() {
        openCount++
    }

    fun onPopupHidden() {
        // Clamped so an unmatched hide cannot go negative and keep isAnyOpen false after the next
        // show.
        openCount = (openCount - 1).coerceAtLeast(0)
    }
}

/**
 * Registry of in-tree modal popups currently open below the provider.
 * Null when no registry is provided, in which case tracking is skipped.
 */
internal val LocalInTreePopupRegistry =
    staticCompositionLocalOf<InTreePopupRegistry?> { null }

/**
 * Reports the calling popup to [LocalInTreePopupRegistry] as shown while it is
 * in the composition, and as hidden once it leaves. A no-op when no registry
 * is provided.
 */
@Composable
internal fun TrackInTreePopup() {
    val registry = LocalInTreePopupRegistry.current ?: return
    // Keyed on the registry, so if a different registry is provided, the old one gets
    // onPopupHidden before the new one gets onPopupShown, keeping every shown call paired with a
    // hidden call.
    DisposableEffect(registry) {
        registry.onPopupShown()
        onDispose { registry.onPopupHidden() }
    }
}
