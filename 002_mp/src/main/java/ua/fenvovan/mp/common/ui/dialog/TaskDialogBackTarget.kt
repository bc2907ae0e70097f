/*
 * Keeps a stack of back actions, one per composable that calls Register, and lets dispatch run the
 * newest of them.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Stack of back actions registered by composed views.
 *
 * The most recently registered action handles a back press.
 */
class TaskDialogBackTarget {
    private val entries = mutableListOf<Entry>()

    private class Entry(val onBack: () -> Unit)

    /**
     * Performs the most recently registered back action, if any is present.
     *
     * @return Whether a registered action consumed the event.
     */
    fun dispatch(): Boolean {
        // With an empty stack the back press is reported as not consumed.
        val entry = entries.lastOrNull() ?: return false
        entry.onBack()
        return true
    }

    /** Registers [onBack] for as long as the calling composable stays in the composition. */
    @Composable
    fun Register(onBack: () -> Unit) {
        // A recomposition with a new lambda updates the action in place without re-registering, so
        // the entry keeps its place in the stack.
        val latestOnBack by rememberUpdatedState(onBack)
        DisposableEffect(this) {
            val entry = Entry { latestOnBack() }
            entries.add(entry)
            onDispose {
                // Entry has no equals, so only this exact registration is removed.
                entries.remove(entry)
            }
        }
    }
}

/**
 * Null means no back target has been provided above.
 */
val LocalTaskDialogBackTarget = staticCompositionLocalOf<TaskDialogBackTarget?> {
    null
}
