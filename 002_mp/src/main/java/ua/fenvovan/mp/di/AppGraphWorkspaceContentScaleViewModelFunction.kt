/*
 * Adapts AppGraph to () -> WorkspaceContentScaleViewModel; each invocation calls
 * createWorkspaceContentScaleViewModel and returns that view model.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleViewModel

internal class AppGraphWorkspaceContentScaleViewModelFunction(
    private val receiver: AppGraph,
) : () -> WorkspaceContentScaleViewModel {
    override fun invoke(): WorkspaceContentScaleViewModel = receiver.createWorkspaceContentScaleViewModel()
}
