/*
 * Tells the Bible window dependency which view models to keep, passing the ids of the windows
 * currently shown in the workspace state.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.State
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.model.shownWindows

internal class ViewModelRetentionUpdater(
    private val dependencies: WorkspaceScreenDependencies,
    private val uiState: State<WorkspaceViewModel.WorkspaceUiState>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val retainViewModels = dependencies.bibleWindow.retainViewModels
        val windows = uiState.currentWorkspaceState().windows.shownWindows()
        // Ids are read afresh on each call, and duplicate ids collapse into a single set entry.
        retainViewModels(windows.map { it.id }.toSet())
    }
}
