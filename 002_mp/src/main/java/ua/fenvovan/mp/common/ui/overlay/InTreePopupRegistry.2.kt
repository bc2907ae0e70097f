package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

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
