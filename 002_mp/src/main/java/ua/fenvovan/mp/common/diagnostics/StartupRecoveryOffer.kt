package ua.fenvovan.mp.common.diagnostics

import androidx.compose.runtime.internal.StabilityInferred
import ua.fenvovan.mp.common.diagnostics.StartupRecoveryOffer
import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

/**
 * describeRecoveryOffer fills detail with both the mark age and the unfinished-attempt count.
 */
@StabilityInferred(parameters = 1)
data class StartupRecoveryOffer(
    val kind: StartupRecoveryOfferKind,
    /**
     * Human-readable trigger, e.g. "previous startup did not complete (31450ms
     * since in-progress mark, 2 unfinished launches in a row)".
     */
    val detail: String,
)

/**
 * Each call asks the coordinator again; nothing is cached here.
 */
internal fun WorkspaceStartupController.startupRecoveryOffer(): StartupRecoveryOffer? =
    startupRecoveryCoordinator.describeRecoveryOffer()
