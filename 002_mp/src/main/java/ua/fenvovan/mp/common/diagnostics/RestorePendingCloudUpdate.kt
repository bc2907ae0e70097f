/*
 * Restores any pending cloud update for the active profile through the cloudSync component.
 */
package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal suspend fun WorkspaceStartupController.restorePendingCloudUpdate() {
    cloudSync.restorePendingActiveProfileCloudUpdateIfNeeded()
}
