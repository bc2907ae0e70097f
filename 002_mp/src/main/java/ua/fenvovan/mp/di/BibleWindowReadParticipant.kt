/*
 * Lets a Bible window view model act as a module read-apply quiesce participant. Every query and
 * swap hook is forwarded to the view model's module session, and this class keeps no state of its
 * own.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.data.sync.ModuleReadApplyQuiesce
import ua.fenvovan.mp.feature.bible.window.BibleWindowViewModel

/** Bible window read participant; delegates to the window's module session. */
public class BibleWindowReadParticipant(
    @Suppress("ViewModelForwarding")
    private val viewModel: BibleWindowViewModel,
) : ModuleReadApplyQuiesce.Participant {
    /**
     * Null is passed through unchanged from the session.
     */
    override fun retainedModulePath(): String? =
        viewModel.moduleSession.retainedModuleDatabasePath()

    /**
     * This is recomputed on every read, so it reports the session's current busy state rather than
     * a snapshot.
     */
    override val isReadingSurfaceBusy: Boolean
        get() = viewModel.moduleSession.isReadingSurfaceBusy()

    override suspend fun releaseRetainForModuleSwap() {
        viewModel.moduleSession.releaseRetainForModuleSwap()
    }

    override suspend fun restoreRetainAfterModuleSwap() {
        viewModel.moduleSession.restoreRetainAfterModuleSwap()
    }

    override fun refreshPromotedModuleText() {
        viewModel.moduleSession.refreshPromotedModuleText()
    }
}
