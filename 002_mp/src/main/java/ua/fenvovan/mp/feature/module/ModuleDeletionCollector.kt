/*
 * Collects deletion progress for one module item and mirrors it into the shared store held by the
 * runner. A READY_FOR_RESTART stage means removal waits for a restart: the module is queued in
 * scheduledDeletions, its active operation is dropped and a restart is marked pending. Other
 * stages update the active operation's progress and clear its error; the INSTALLED stage also
 * removes the module from the installed list and clears its local flags among downloadable
 * modules. After either state change, derived state is recomputed and the selected bundle contents
 * may be refreshed.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.download.ScheduledModuleDeletion

internal class ModuleDeletionCollector(
    private val item: ModuleManagementItem,
    private val runner: ModuleManagementOperationRunner,
) : FlowCollector<ModuleDownloadProgress> {
    override suspend fun emit(progress: ModuleDownloadProgress) {
        if (progress.stage == ModuleDownloadStage.READY_FOR_RESTART) {
            val key = ScheduledModuleDeletion(
                kind = item.kind,
                abbreviation = item.abbreviation,
            )
            runner.store.updateState {
                // Entries are matched by installedModuleKey, so a second READY_FOR_RESTART emit
                // for the same module leaves the list unchanged.
                it.copy(
                    scheduledDeletions = if (it.scheduledDeletions.none { existing ->
                        existing.installedModuleKey == key.installedModuleKey
                    }) {
                        it.scheduledDeletions + key
                    } else {
                        it.scheduledDeletions
                    },
                    activeOperations = it.activeOperations - item.key,
                )
            }
            runner.restart.markRestartPending()
            // Runs after the update so derived values read the new deletion list and active
            // operations.
            runner.store.recomputeDerivedState()
            runner.moduleList.refreshSelectedBundleContentsIfNeeded(item.key)
        } else {
            runner.updateActiveOperation(item.key) { current ->
                current.copy(progress = progress, errorMessage = null)
            }
            if (progress.stage == ModuleDownloadStage.INSTALLED) {
                runner.store.updateState {
                    // Abbreviations compare case-insensitively, so one differing only in letter
                    // case still counts as the same module.
                    it.copy(
                        downloadableModules = it.downloadableModules.map { module ->
                            if (module.kind == item.kind && module.abbreviation.equals(
                                    item.abbreviation,
                                    ignoreCase = true
                                )
                            ) {
                                module.copy(locallyPresent = false, updateAvailable = false)
                            } else {
                                module
                            }
                        },
                        installedModules = it.installedModules.filterNot { module ->
                            module.kind == item.kind && module.abbreviation.equals(
                                item.abbreviation,
                                ignoreCase = true
                            )
                        },
                        activeOperations = it.activeOperations - item.key,
                    )
                }
                runner.store.recomputeDerivedState()
                runner.moduleList.refreshSelectedBundleContentsIfNeeded(item.key)
            }
        }
    }
}
