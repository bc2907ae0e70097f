/*
 * Collects install progress for one module, stores each value on the item's active operation and
 * records INSTALLED progress in the shared ref. A READY_FOR_RESTART stage first tries to apply the
 * pending install, which may return a different stage.
 */
package ua.fenvovan.mp.feature.module

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.registry.DownloadableModule

internal class ModuleInstallCollector(
    private val runner: ModuleManagementOperationRunner,
    private val itemKey: String,
    private val installed: Ref.ObjectRef<ModuleDownloadProgress?>,
    private val module: DownloadableModule,
) : FlowCollector<ModuleDownloadProgress> {
    override suspend fun emit(value: ModuleDownloadProgress) {
        var progress = value
        if (progress.stage == ModuleDownloadStage.READY_FOR_RESTART) {
            // A throw keeps the original progress and marks a restart pending.
            progress = runCatching {
                runner.dependencies.applyPendingModuleInstall(
                    module = module,
                    progress = progress,
                )
            }.getOrElse {
                runner.restart.markRestartPending()
                progress
            }
            // Still READY_FOR_RESTART after the apply attempt means the install finishes only on
            // restart.
            if (progress.stage == ModuleDownloadStage.READY_FOR_RESTART) {
                runner.restart.markRestartPending()
            }
        }
        runner.updateActiveOperation(itemKey) { current ->
            current.copy(progress = progress, errorMessage = null)
        }
        if (progress.stage == ModuleDownloadStage.INSTALLED) {
            installed.element = progress
        }
    }
}
