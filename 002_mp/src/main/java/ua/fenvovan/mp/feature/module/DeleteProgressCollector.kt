/*
 * Collects the progress of a module deletion and folds each emission into the module-management
 * state held by the runner. A READY_FOR_RESTART emission first gets one attempt to apply the
 * deletion right away, and the stage that comes out of that picks the branch. A deletion still
 * waiting for a restart is queued and flags a restart. An INSTALLED stage is treated as the
 * finished deletion and removes the module from the lists. Both final branches drop the active
 * operation, recompute derived state and refresh the selected bundle.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.download.ScheduledModuleDeletion

private class DeleteProgressCollector(
    private val runner: ModuleManagementOperationRunner,
    private val item: ModuleManagementItem
) : FlowCollector<ModuleDownloadProgress> {
    /**
     * Each emission is handled on its own and nothing is kept between calls, so repeated
     * READY_FOR_RESTART emissions rely on the duplicate check below.
     */
    override suspend fun emit(stagedProgress: ModuleDownloadProgress) {
        val progress =
            if (stagedProgress.stage == ModuleDownloadStage.READY_FOR_RESTART) {
                // Any exception from the immediate apply is swallowed and the staged progress is
                // kept, so a failed apply falls through to scheduling the deletion for a restart.
                val applied =
                    runCatching {
                        runner.dependencies.applyPendingModuleDeletion(item.kind, item.abbreviation, stagedProgress)
                    }.getOrElse { stagedProgress }
                // Runs whether the apply succeeded or not, so the state matches disk before the
                // stage is checked again.
                runner.syncScheduledOperationsFromDisk()
                applied
            } else {
                stagedProgress
            }

        if (progress.stage == ModuleDownloadStage.READY_FOR_RESTART) {
            val deletion = ScheduledModuleDeletion(item.kind, item.abbreviation)
            // The deletion is added only if no entry has the same installedModuleKey, so a second
            // READY_FOR_RESTART for one module still leaves one entry; the active operation is
            // removed either way.
            runner.store.updateState { state ->
                state.copy(
                    scheduledDeletions =
                        if (state.scheduledDeletions.none { it.installedModuleKey == deletion.installedModuleKey }) {
                            state.scheduledDeletions + deletion
                        } else {
                            state.scheduledDeletions
                        },
                    activeOperations = state.activeOperations - item.key
                )
            }
            runner.restart.markRestartPending()
            runner.store.recomputeDerivedState()
            runner.moduleList.refreshSelectedBundleContentsIfNeeded(item.key)
        } else {
            // Intermediate stages only update the progress of the running operation, which stays
            // in activeOperations.
            runner.updateActiveOperation(item.key) { operation ->
                operation.copy(progress = progress)
            }
            if (progress.stage == ModuleDownloadStage.INSTALLED) {
                runner.dependencies.onModuleDeleted(item.kind, item.abbreviation)
                // Abbreviations match ignoring case, so an item with "abc" removes a module stored
                // as "ABC". The downloadable entry stays listed but is marked absent with no
                // update.
                runner.store.updateState { state ->
                    state.copy(
                        installedModules =
                            state.installedModules.filterNot { module ->
                                module.kind == item.kind &&
                                    module.abbreviation.equals(item.abbreviation, ignoreCase = true)
                            },
                        downloadableModules =
                            state.downloadableModules.map { module ->
                                if (
                                    module.kind == item.kind &&
                                    module.abbreviation.equals(item.abbreviation, ignoreCase = true)
                                ) {
                                    module.copy(locallyPresent = false, updateAvailable = false)
                                } else {
                                    module
                                }
                            },
                        activeOperations = state.activeOperations - item.key
                    )
                }
                runner.store.recomputeDerivedState()
                runner.moduleList.refreshSelectedBundleContentsIfNeeded(item.key)
            }
        }
    }
}
