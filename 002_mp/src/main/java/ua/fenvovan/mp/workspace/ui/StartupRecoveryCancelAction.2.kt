/*
 * Adapts the startup controller's recovery-cancel call into a plain no-argument function,
 * forwarding each invocation unchanged.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

private class StartupRecoveryCancelAction(
    private val startup: WorkspaceStartupController,
) : () -> Unit {
    override fun invoke() {
        startup.onStartupRecoveryCancel()
    }
}
