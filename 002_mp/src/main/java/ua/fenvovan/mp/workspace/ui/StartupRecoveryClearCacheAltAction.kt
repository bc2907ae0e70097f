/*
 * Calls the same clear-cache handler as StartupRecoveryClearCacheAction, as a separate no-argument
 * callback type.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal class StartupRecoveryClearCacheAltAction(
    private val controller: WorkspaceStartupController,
) : () -> Unit {
    override fun invoke() {
        controller.onStartupRecoveryClearCache()
    }
}
