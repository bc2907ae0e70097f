package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Desktop reports no support; ApplyKeepScreenOn below does nothing.
 */
internal actual fun supportsAutomaticScreenOff(): Boolean = false

@Composable
internal actual fun ApplyKeepScreenOn(enabled: Boolean) {
}

@Composable
internal actual fun ObservePlatformUserInteraction(onUserInteraction: () -> Unit) {
    // No listener is attached, so onUserInteraction is never invoked here.
    DisposableEffect(onUserInteraction) {
        onDispose { }
    }
}
