/*
 * Holds the workspace UI state in one MutableStateFlow. It also owns a scope on the main
 * dispatcher and a profile scope whose job is a child of that scope, so cancelling the main scope
 * stops profile work too. Window reads and edits go through the flow's current value.
 */
package ua.fenvovan.mp.workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.workspace.WorkspaceViewModel.WorkspaceUiState
import ua.fenvovan.mp.workspace.appearance.StartupAppearanceStyle
import ua.fenvovan.mp.workspace.appearance.toInitialUiState
import ua.fenvovan.mp.workspace.model.WorkspaceWindow
import ua.fenvovan.mp.workspace.model.WorkspaceWindowContent

internal class WorkspaceStateStore(
    private val dispatcherProvider: DispatcherProvider,
    private val startupAppearanceStyle: StartupAppearanceStyle?,
) {
    /**
     * With SupervisorJob, a failing child does not cancel its siblings or the scope itself.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)

    internal var profileScope: CoroutineScope =
        newProfileScope()
        private set

    internal var nextZIndex: Float = 3f
    internal val stateFlow = MutableStateFlow(startupAppearanceStyle?.toInitialUiState() ?: WorkspaceUiState())

    /**
     * A cancelled scope cannot launch new work, so a fresh one must replace it before any later
     * profile work starts.
     */
    internal fun cancelProfileScopedWork() {
        profileScope.cancel()
        profileScope = newProfileScope()
    }

    internal fun bibleWindowContent(windowId: String): WorkspaceWindowContent.Bible? {
        // Returns null when no window has this id or when that window's content is not Bible.
        return stateFlow.value.windows.firstOrNull { it.id == windowId }?.content as? WorkspaceWindowContent.Bible
    }

    internal fun updateWindow(id: String, transform: (WorkspaceWindow) -> WorkspaceWindow) {
        // update retries on concurrent changes, so transform may run more than once and should be
        // free of side effects.
        stateFlow.update { state ->
            state.copy(windows = state.windows.map { window -> if (window.id == id) transform(window) else window })
        }
    }

    // Child scope of the store scope, so it can be cancelled on its own when the profile changes.
    private fun newProfileScope(): CoroutineScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
}
