/*
 * Calls the same reset-windows handler as StartupRecoveryResetWindowsAction, as a separate
 * no-argument callback type.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal class StartupRecoveryResetWindowsAltAction(
    private val controller: WorkspaceStartupController,
) : () -> Unit {
    override fun invoke() {
        controller.onStartupRecoveryResetWindows()
    }
}
