/*
 * Delegates to the view model's listAvailableVersificationIds and does not use the CoroutineScope
 * receiver.
 */
package ua.fenvovan.mp.workspace.settings

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadVersificationIds(
    viewModel: WorkspaceSettingsViewModel,
): List<String> = viewModel.listAvailableVersificationIds()
