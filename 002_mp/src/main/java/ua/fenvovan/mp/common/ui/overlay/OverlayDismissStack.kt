package ua.fenvovan.mp.common.ui.overlay

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Centralized overlay dismiss ownership: a LIFO stack of overlay close
 * callbacks, with [OverlayDismissPlatformBridge] wiring the platform dismiss
 * trigger to [dismissTop]. Only the topmost (last-pushed) entry is dismissed
 * per event.
 */
@Stable
class OverlayDismissStack {
    private var nextId: Long = 0L
    /**
     * A state list, so readers of topId and hasEntries recompose on push and remove.
     */
    private val entries = mutableStateListOf<OverlayDismissEntry>()

    /** id of the currently-visible (topmost) overlay, or null when none. */
    val topId: Long? get() = entries.lastOrNull()?.id

    val hasEntries: Boolean get() = entries.isNotEmpty()

    fun push(onDismiss: () -> Unit): OverlayDismissHandle {
        // Pre-increment starts ids at 1 and never reuses one, so a stale handle cannot remove a
        // newer entry.
        val id = ++nextId
        entries += OverlayDismissEntry(id, onDismiss)
        return OverlayDismissHandle(id) { entries.removeAll { it.id == id } }
    }

    /** Invokes the top entry's dismiss callback; returns false when the stack is empty. */
    fun dismissTop(): Boolean {
        val top = entries.lastOrNull() ?: return false
        // The entry is not removed here. Until its owner calls remove, repeated dismiss events
        // reach the same callback.
        top.onDismiss()
        return true
    }

    /** Root back handler; receives a callback that leaves the app. */
    private var rootBackHandler by mutableStateOf<((() -> Unit) -> Unit)?>(null)

    val hasRootBackHandler: Boolean get() = rootBackHandler != null

    fun registerRootBackHandler(handler: (leaveApp: () -> Unit) -> Unit) {
        // Only one root handler is held; a second registration replaces the first, and unregister
        // clears whichever is current unless given a handler that is no longer current.
        this.rootBackHandler = handler
    }

    fun unregisterRootBackHandler() {
        this.rootBackHandler = null
    }

    fun unregisterRootBackHandler(handler: (leaveApp: () -> Unit) -> Unit) {
        if (this.rootBackHandler === handler) this.rootBackHandler = null
    }

    /** Passes the platform back event to the root handler; returns false when none is registered. */
    fun dispatchRootBack(leaveApp: () -> Unit): Boolean {
        val handler = rootBackHandler ?: return false
        handler(leaveApp)
        return true
    }
}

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
            val handler: (() -> Unit) -> Unit = { leaveApp -> latestOnBack(leaveApp) }
            stack.registerRootBackHandler(handler)
            onDispose { stack.unregisterRootBackHandler(handler) }
        }
    }
}
