/*
 * Invoke delegates to AppGraph.createWorkspaceSettingsViewModel, giving callers a plain function
 * instead of a graph reference.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.workspace.settings.WorkspaceSettingsViewModel

internal class AppGraphWorkspaceSettingsViewModelFunction(
    private val receiver: AppGraph,
) : () -> WorkspaceSettingsViewModel {
    override fun invoke(): WorkspaceSettingsViewModel = receiver.createWorkspaceSettingsViewModel()
}
