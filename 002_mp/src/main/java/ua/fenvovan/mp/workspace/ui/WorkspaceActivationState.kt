/*
 * Counts outstanding deactivations in Compose snapshot state, so readers of active recompose and
 * see true only when the count is zero.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

@Stable
class WorkspaceActivationState {
    private var deactivationCount by mutableIntStateOf(0)

    val active: Boolean
        get() = deactivationCount == 0

    internal fun markDeactivated() {
        deactivationCount += 1
    }

    internal fun markActivated() {
        // Guarded so unmatched activations cannot drive the count below zero.
        if (deactivationCount > 0) {
            deactivationCount -= 1
        }
    }
}
