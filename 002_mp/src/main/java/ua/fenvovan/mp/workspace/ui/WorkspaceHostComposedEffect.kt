/*
 * Suspend function value that tells the view model its workspace host has been composed, once per
 * invocation.
 */
package ua.fenvovan.mp.workspace.ui

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.workspace.WorkspaceViewModel

internal class WorkspaceHostComposedEffect(private val viewModel: WorkspaceViewModel) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		viewModel.onWorkspaceHostComposed()
	}
}
