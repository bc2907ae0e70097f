/*
 * Exposes the startup controller's recovery reset as a no-argument function that forwards each
 * invocation directly.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

private class StartupRecoveryResetAction(
    private val startup: WorkspaceStartupController,
) : () -> Unit {
    override fun invoke() {
        startup.onStartupRecoveryReset()
    }
}
