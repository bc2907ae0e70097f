/*
 * Bundles what the troubleshooting screens need: a diagnostic log reader, a startup recovery
 * coordinator, a log share port and factories for two view models.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.diagnostics.DiagnosticLogReader
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryCoordinator
import ua.fenvovan.mp.common.port.DiagnosticLogShare
import ua.fenvovan.mp.feature.troubleshoot.StartupRecoveryViewModel
import ua.fenvovan.mp.feature.troubleshoot.TroubleshootViewModel

/**
 * View models are supplied as lambdas, so each call can build a new instance.
 */
data class TroubleshootFeatureDependencies(
    val diagnosticLogReader: DiagnosticLogReader,
    val startupRecoveryCoordinator: StartupRecoveryCoordinator,
    val diagnosticLogShare: DiagnosticLogShare,
    val troubleshootViewModel: () -> TroubleshootViewModel,
    val startupRecoveryViewModel: () -> StartupRecoveryViewModel,
)
