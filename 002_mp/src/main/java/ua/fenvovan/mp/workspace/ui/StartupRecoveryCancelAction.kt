/*
 * Wraps the controller's startup-recovery cancel handler as a no-argument function for UI
 * callbacks.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal class StartupRecoveryCancelAction(
    private val controller: WorkspaceStartupController,
) : () -> Unit {
    override fun invoke() {
        controller.onStartupRecoveryCancel()
    }
}
