/*
 * Reports workspace host visibility to the view model by mapping lifecycle start and stop events
 * to true and false, for as long as the disposable effect is active.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal class WorkspaceVisibilityEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val viewModel: WorkspaceViewModel,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val lifecycle = lifecycleOwner.lifecycle
        // Other events, such as pause and resume, are ignored, so visibility changes only on start
        // and stop.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.onWorkspaceHostVisibilityChanged(true)
                Lifecycle.Event.ON_STOP -> viewModel.onWorkspaceHostVisibilityChanged(false)
                else -> Unit
            }
        }
        // The lifecycle replays events up to its current state, so a host that is already started
        // reports true at once.
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a disposed effect from updating the view model.
        return scope.onDispose {
            lifecycle.removeObserver(observer)
        }
    }
}
