/*
 * Exposes the startup controller's clear-cache recovery step as a no-argument function that
 * forwards each call unchanged.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

private class StartupRecoveryClearCacheAction(
    private val startup: WorkspaceStartupController,
) : () -> Unit {
    override fun invoke() {
        startup.onStartupRecoveryClearCache()
    }
}
