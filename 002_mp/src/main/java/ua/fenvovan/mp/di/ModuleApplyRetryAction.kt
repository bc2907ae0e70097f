package ua.fenvovan.mp.di

import java.util.concurrent.CancellationException

/**
 * No-arg обёртка `{ applyPendingOperations(); viewModel.onPendingOps… }`.
 * Ошибки применения логируются; отмена пробрасывается дальше.
 * View-model уведомляется, только если она уже создана.
 */
internal class ModuleApplyRetryAction(private val graph: AppGraph) {
    suspend fun run() {
        try {
            // Collecting drains the flow; without a collector no operation is applied.
            graph.modulePendingOperationApplier.applyPendingOperations().collect { }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            graph.logger.log("Module apply retry failed: ${e.message}")
        }
        // Runs even after a failure; the check avoids creating the view-model just to notify it.
        if (graph.moduleManagementViewModelLazy.isInitialized()) {
            graph.moduleManagementViewModel.onPendingOperationsAppliedInBackground()
        }
    }
}
