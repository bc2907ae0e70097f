/*
 * Resolves the active profile at startup through the controller's startup logger, wrapping each
 * stage in a logged step. It loads an appearance style if the state has none, then checks for a
 * recovery offer. An accepted recovery choice aborts with null; otherwise the attempt is marked
 * and runStartupWork supplies the result.
 */
package ua.fenvovan.mp.workspace.startup

import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryOfferKind
import ua.fenvovan.mp.common.diagnostics.loadAppearanceStyle
import ua.fenvovan.mp.common.diagnostics.markStartupAttempt
import ua.fenvovan.mp.common.diagnostics.runStartupRecoveryChoice
import ua.fenvovan.mp.common.diagnostics.startupRecoveryOffer
import ua.fenvovan.mp.domain.profile.persistence.ActiveProfile

internal class ActiveProfileResolver(private val controller: WorkspaceStartupController) {
    suspend fun resolve(): ActiveProfile? = controller.startupProcessLogger.run {
        // Skipped when the state already holds an appearance style.
        if (controller.stateFlow.value.activeAppearanceStyle == null) {
            step("Loading startup appearance style") { controller.loadAppearanceStyle() }
        }
        val recoveryOffer = step("Checking startup recovery offer") {
            controller.startupRecoveryOffer()
        }
        // With no offer, && short-circuits and abortStartup is false; otherwise the recovery
        // choice's result decides.
        val abortStartup = recoveryOffer != null && run {
            log("Startup recovery offered: ${recoveryOffer.detail}")
            when (recoveryOffer.kind) {
                // Only the recovery choice switches to the main dispatcher.
                StartupRecoveryOfferKind.INCOMPLETE_STARTUP -> withContext(controller.dispatcherProvider.main) {
                    controller.runStartupRecoveryChoice()
                }
            }
        }
        // Startup was aborted through the recovery offer, so there is no active profile.
        if (abortStartup) return null
        // The attempt is marked only once the recovery check has not aborted, and always before
        // runStartupWork.
        step("Marking startup in progress") {
            controller.markStartupAttempt()
        }
        controller.runStartupWork()
    }
}
