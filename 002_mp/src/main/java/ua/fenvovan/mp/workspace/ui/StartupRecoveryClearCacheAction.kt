/*
 * Wraps the controller's startup-recovery clear-cache handler as a no-argument function for UI
 * callbacks.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal class StartupRecoveryClearCacheAction(
    private val controller: WorkspaceStartupController,
) : () -> Unit {
    override fun invoke() {
        controller.onStartupRecoveryClearCache()
    }
}
