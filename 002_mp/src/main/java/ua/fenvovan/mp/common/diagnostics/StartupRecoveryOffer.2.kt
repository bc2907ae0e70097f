package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.common.diagnostics.StartupRecoveryOffer

/**
 * Each call asks the coordinator again; nothing is cached here.
 */
internal fun WorkspaceStartupController.startupRecoveryOffer(): StartupRecoveryOffer =
    startupRecoveryCoordinator.describeRecoveryOffer()
