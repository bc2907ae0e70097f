/*
 * Desktop versions of the automatic screen-off hooks report no support and do nothing.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

internal fun supportsAutomaticScreenOff(): Boolean = false

@Composable
internal fun ApplyKeepScreenOn(enabled: Boolean) {
}

@Composable
internal fun ObservePlatformUserInteraction(onUserInteraction: () -> Unit) {
    // Nothing is registered here, so onUserInteraction is never invoked.
    DisposableEffect(onUserInteraction) {
        onDispose { }
    }
}
