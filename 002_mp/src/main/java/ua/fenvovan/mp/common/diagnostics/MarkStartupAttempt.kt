/*
 * Marks a startup attempt as begun, then sets startupAttemptMarked to true.
 */
package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

internal fun WorkspaceStartupController.markStartupAttempt() {
    startupRecoveryCoordinator.markStartupAttemptBegan()
    startupAttemptMarked = true
    // Without a visible host, the in-progress mark is cleared at once.
    if (!hostVisible) {
        startupRecoveryCoordinator.clearStartupInProgress()
    }
}
