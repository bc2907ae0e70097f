package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Null default means handlers composed outside ProvideOverlayDismissStack register nothing and do
 * nothing.
 */
internal val LocalOverlayDismissStack = staticCompositionLocalOf<OverlayDismissStack?> { null }

@Composable
fun rememberOverlayDismissStack(): OverlayDismissStack =
    remember { OverlayDismissStack() }

@Composable
fun ProvideOverlayDismissStack(content: @Composable () -> Unit) {
    val stack = rememberOverlayDismissStack()
    CompositionLocalProvider(LocalOverlayDismissStack provides stack) {
        OverlayDismissPlatformBridge(stack = stack, content = content)
    }
}

@Composable
fun OverlayBackHandler(
    enabled: Boolean = true,
    onBack: () -> Unit,
) {
    val stack = LocalOverlayDismissStack.current
    // Read through updated state so a new onBack lambda on each recomposition doesn't restart the
    // effect.
    val latestOnBack by rememberUpdatedState(onBack)
    // Keyed on enabled and stack: disabling removes the pushed entry, and re-enabling pushes a
    // fresh one.
    DisposableEffect(enabled, stack) {
        if (!enabled || stack == null) {
            onDispose {}
        } else {
            val handle = stack.push { latestOnBack() }
            onDispose { handle.remove() }
        }
    }
}

/**
 * Registers a root back handler; [onBack] receives a function that leaves the app.
 */
@Composable
fun RootBackHandler(
    enabled: Boolean = true,
    onBack: (() -> Unit) -> Unit,
) {
    val stack = LocalOverlayDismissStack.current
    val latestOnBack by rememberUpdatedState(onBack)
    // Same keying as OverlayBackHandler; disposal unregisters when disabled, when the stack
    // changes or when leaving composition.
    DisposableEffect(enabled, stack) {
        if (!enabled || stack == null) {
            onDispose {}
        } else {
            stack.registerRootBackHandler { leaveApp -> latestOnBack(leaveApp) }
            onDispose { stack.unregisterRootBackHandler() }
        }
    }
}
