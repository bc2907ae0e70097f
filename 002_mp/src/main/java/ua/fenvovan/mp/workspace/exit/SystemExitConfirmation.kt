/*
 * Holds an exit action in Compose state until the user decides: request stores it when enabled,
 * confirm runs it, and cancel discards it.
 */
package ua.fenvovan.mp.workspace.exit

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class SystemExitConfirmation {
    var enabled by mutableStateOf(false)

    private var pendingExit by mutableStateOf<(() -> Unit)?>(null)

    fun isPending(): Boolean = pendingExit != null

    fun request(exit: () -> Unit) {
        if (!enabled) {
            exit()
            return
        }
        // A repeat request while one is pending is ignored, so the first action is kept.
        if (pendingExit == null) {
            pendingExit = exit
        }
    }

    fun confirm() {
        val exit = pendingExit ?: return
        // Cleared before running, so the same action cannot run twice.
        pendingExit = null
        exit()
    }

    fun cancel() {
        pendingExit = null
    }
}
