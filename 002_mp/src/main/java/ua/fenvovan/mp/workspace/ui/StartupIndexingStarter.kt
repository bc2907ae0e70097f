/*
 * Starts dictionary lookup indexing at workspace startup, but only when the current UI state shows
 * the profile is loaded and the startup Bible window's first load is resolved.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.State
import ua.fenvovan.mp.domain.dictionary.lookup.DictionaryLookupIndexingCoordinator
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal class StartupIndexingStarter(
    private val indexingCoordinator: DictionaryLookupIndexingCoordinator,
    private val uiState: State<WorkspaceViewModel.WorkspaceUiState>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // If either flag is false, this call starts nothing.
        if (uiState.currentWorkspaceState().profileLoaded &&
            uiState.currentWorkspaceState().startupBibleWindowInitialLoadResolved
        ) {
            indexingCoordinator.ensureStarted(reason = "workspace_startup")
        }
    }
}
