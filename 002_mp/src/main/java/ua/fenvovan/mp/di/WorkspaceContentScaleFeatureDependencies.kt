/*
 * Holds one function callers invoke to obtain a WorkspaceContentScaleViewModel.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.workspace.contentscale.WorkspaceContentScaleViewModel

data class WorkspaceContentScaleFeatureDependencies(
    val viewModel: () -> WorkspaceContentScaleViewModel,
)
