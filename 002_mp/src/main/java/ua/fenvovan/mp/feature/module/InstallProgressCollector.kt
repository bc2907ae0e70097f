/*
 * Collects the progress of a module install, mirrors each emission into the runner's active
 * operation and hands an INSTALLED result back through the shared installed reference. A
 * READY_FOR_RESTART emission gets one attempt to apply the install at once, and scheduled
 * operations are resynced from disk afterwards.
 */
package ua.fenvovan.mp.feature.module

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

private class InstallProgressCollector(
    private val runner: ModuleManagementOperationRunner,
    private val itemKey: String,
    private val installed: Ref.ObjectRef<ModuleDownloadProgress?>,
    private val module: DownloadableModule
) : FlowCollector<ModuleDownloadProgress> {
    override suspend fun emit(value: ModuleDownloadProgress) {
        val resolvedProgress =
            Ref.ObjectRef<ModuleDownloadProgress?>().apply {
                element = value
            }

        if (value.stage == ModuleDownloadStage.READY_FOR_RESTART) {
            val applied = runCatching { runner.dependencies.applyPendingModuleInstall(module, value) }
            if (applied.isSuccess) {
                // On success the progress returned by the apply replaces the emitted one, so an
                // install applied at once can move straight to INSTALLED.
                resolvedProgress.element = applied.getOrNull()
            } else {
                // The pending install could not be applied now, so it has to wait for a restart.
                runner.restart.markRestartPending()
                resolvedProgress.element = value
            }
            runner.syncScheduledOperationsFromDisk()
            // A successful apply that still reports READY_FOR_RESTART also flags a restart.
            if (resolvedProgress.element?.stage == ModuleDownloadStage.READY_FOR_RESTART) {
                runner.restart.markRestartPending()
            }
        }

        runner.updateActiveOperation(itemKey) { operation ->
            operation.copy(progress = resolvedProgress.element)
        }

        // Only the INSTALLED stage is written to the shared reference, so whoever passed that
        // reference sees it stay null unless the install finished.
        if (resolvedProgress.element?.stage == ModuleDownloadStage.INSTALLED) {
            installed.element = resolvedProgress.element
        }
    }
}
