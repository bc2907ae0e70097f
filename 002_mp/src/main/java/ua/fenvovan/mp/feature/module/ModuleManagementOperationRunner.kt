/*
 * Runs install, update and delete operations for module-management items as coroutine jobs keyed
 * by item key, and mirrors their results into the shared state store. Each job is put in
 * activeOperationJobs before it starts, which raises the running-operations signal and, for the
 * first job, opens a keep-alive session that lasts until the last job ends; once no job remains, a
 * due restart is offered. Downloads and updates install preceding dependencies, then the module,
 * then a dictionary's word-forms provider, and finally mark the module present. Progress sent
 * through updateActiveOperation only lands on an entry already placed in state, as beginOperation
 * does.
 */
package ua.fenvovan.mp.feature.module

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.dictionary.wordforms.WordFormsCoverageStatus
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress
import ua.fenvovan.mp.domain.module.download.ModuleDownloadStage
import ua.fenvovan.mp.domain.module.download.ScheduledModuleUpdate
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_downloading_modules

/**
 * Ties the store's scope and state to the view model's module list and restart helpers; collectors
 * receive this runner and call back into its internal members.
 */
internal class ModuleManagementOperationRunner(
    internal val store: ModuleManagementStateStore,
    private val viewModel: ModuleManagementViewModel,
    internal val dependencies: ModuleManagementDependencies,
) {
    /**
     * Jobs are launched in the store's scope, so they live no longer than that scope.
     */
    private val scope = store.scope
    private val moduleManagementState = store.stateFlow
    /**
     * Holds at most one job per item key. A new job for the same key replaces the old one, whose
     * finally block then leaves the new entry in place.
     */
    internal val activeOperationJobs = mutableMapOf<String, Job>()

    /**
     * Last value published, so onModuleOperationsRunningChanged fires only on a change between
     * idle and running.
     */
    private var operationsRunning = false
    /**
     * Completing this releases the keep-alive block of the current session; it is null while no
     * session is open.
     */
    private var operationsSessionEnd: CompletableDeferred<Unit>? = null

    internal val moduleList get() = viewModel.moduleList

    internal val restart get() = viewModel.restart

    internal val hasRunningJobs: Boolean get() = activeOperationJobs.isNotEmpty()

    /**
     * Runs [block] as the tracked job for [itemKey]. The job is registered before it starts, so
     * the running-operations signal (and the background keep-alive) is raised first; when the job
     * ends it unregisters itself and the signal is re-published.
     */
    private fun trackOperationJob(itemKey: String, block: suspend () -> Unit) {
        // Lazy start lets the job be mapped and the signal raised before the body runs; on a
        // dispatcher that runs the body at once, a default start could reach the finally block
        // before the map entry exists, and that entry would then never be removed.
        val job =
            scope
                .launch(start = CoroutineStart.LAZY) {
                    try {
                        block()
                    } finally {
                        // Identity check: if beginOperation cancelled this job and a newer job now
                        // holds itemKey, this job must not remove the newer job's entry.
                        if (activeOperationJobs[itemKey] === coroutineContext[Job]) {
                            activeOperationJobs.remove(itemKey)
                        }
                        // Runs even when the entry was not removed, so the signal is re-published
                        // after every job ends.
                        onOperationJobEnded()
                    }
                }
        activeOperationJobs[itemKey] = job
        publishOperationsRunning()
        job.start()
    }

    internal fun onOperationJobEnded() {
        publishOperationsRunning()
        if (activeOperationJobs.isNotEmpty()) return
        // No operation remains: a restart that was waiting for the operations may be offered now.
        restart.offerRestartIfDue()
    }

    /**
     * Starts the keep-alive session when the first operation begins and ends it when the last
     * one ends, then reports the new running state.
     */
    private fun publishOperationsRunning() {
        val running = activeOperationJobs.isNotEmpty()
        // Example: two jobs starting back to back publish true once, and only the second one
        // ending publishes false.
        if (running == operationsRunning) return
        operationsRunning = running
        if (running) {
            beginOperationsSessionKeepAlive()
        } else {
            // Completing the deferred lets sessionEnd.await() return, which ends withKeepAlive.
            operationsSessionEnd?.complete(Unit)
            operationsSessionEnd = null
        }

        dependencies.onModuleOperationsRunningChanged(running)
    }

    /** Holds the background keep-alive until the current operations session ends. */
    private fun beginOperationsSessionKeepAlive() {
        // A fresh deferred per session, so a session opened after the previous one ended is not
        // already complete.
        val sessionEnd = CompletableDeferred<Unit>()
        operationsSessionEnd = sessionEnd

        // Launched because getString and withKeepAlive suspend; the coroutine holds the keep-alive
        // only until sessionEnd completes.
        scope.launch {
            val keepAlive = dependencies.keepAlive
            val message = getString(Res.string.app_startup_initial_download_downloading_modules)
            keepAlive.withKeepAlive(OPERATIONS_KEEP_ALIVE_WORK_ID, message) {
                sessionEnd.await()
            }
        }
    }

    /**
     * Any running job for the key is cancelled first. The new entry replaces the old one, so a
     * previous error message on that key is dropped.
     */
    internal fun beginOperation(item: ModuleManagementItem, kind: ModuleManagementOperationKind) {
        cancelOperationJob(item.key)
        store.updateState { state ->
            state.copy(
                activeOperations = state.activeOperations +
                    (item.key to
                        ModuleManagementOperation(
                            itemKey = item.key,
                            abbreviation = item.abbreviation,
                            kind = kind,
                        )
                    ),
            )
        }
    }

    internal fun cancelSelectedOperation() {
        // Does nothing when no item is selected.
        val selectedItemKey = moduleManagementState.value.selectedItemKey ?: return
        cancelOperation(selectedItemKey)
    }

    private fun cancelOperation(itemKey: String) {
        cancelOperationJob(itemKey)
        removeActiveOperation(itemKey)
    }

    /**
     * Keeps only state entries that have a mapped job; an entry added by beginOperation is left
     * out until trackOperationJob registers its job.
     */
    internal fun runningOperations(
        state: ModuleManagementState
    ): Map<String, ModuleManagementOperation> =
        state.activeOperations.filterKeys { itemKey -> activeOperationJobs.containsKey(itemKey) }

    /**
     * Launched so the caller does not suspend. The applier is told first, then the state entry
     * with the same installedModuleKey is dropped and derived state is recomputed.
     */
    internal fun cancelScheduledDeletion(item: ModuleManagementItem) {
        scope.launch {
            dependencies.modulePendingOperationApplier.cancelScheduledDeletion(
                item.kind,
                item.abbreviation,
            )
            store.updateState { state ->
                state.copy(
                    scheduledDeletions = state.scheduledDeletions
                        .filterNot { it.installedModuleKey == item.installedModuleKey },
                )
            }
            store.recomputeDerivedState()
        }
    }

    internal fun cancelScheduledUpdate(item: ModuleManagementItem) {
        scope.launch {
            dependencies.modulePendingOperationApplier.cancelScheduledUpdate(
                item.kind,
                item.abbreviation,
            )
            store.updateState { state ->
                state.copy(
                    scheduledUpdates = state.scheduledUpdates
                        .filterNot { it.installedModuleKey == item.installedModuleKey },
                )
            }
            store.recomputeDerivedState()
        }
    }

    private fun cancelOperationJob(itemKey: String) {
        // Removing before cancelling makes the cancelled job's identity check fail, so it does not
        // touch the map again.
        activeOperationJobs.remove(itemKey)?.cancel()
    }

    internal fun startDownload(
        item: ModuleManagementItem,
        relativePathsToIgnore: Set<String>? = null,
        precedingDeps: List<DownloadableModule> = emptyList(),
    ) {
        // Items without a downloadable module start no job.
        val module = item.downloadableModule ?: return
        trackOperationJob(item.key) {
            if (!installPrecedingDependencies(item.key, precedingDeps)) {
                return@trackOperationJob
            }
            // A null result ends the job without markInstalled, so the module is not marked
            // present here.
            val progress =
                collectInstall(
                    itemKey = item.key,
                    module = module,
                    relativePathsToIgnore = relativePathsToIgnore,
                ) ?: return@trackOperationJob
            // Runs while the item's operation entry is still in state, so the provider install
            // reports under the same item key.
            installWordFormsProvider(item)
            markInstalled(item.key, module.id, progress.installedSizeBytes)
        }
    }

    /**
     * Installs [precedingDeps] in order under [itemKey]'s operation. Returns false as soon as
     * that operation has an error, so the item itself is not installed.
     */
    private suspend fun installPrecedingDependencies(
        itemKey: String,
        precedingDeps: List<DownloadableModule>,
    ): Boolean {
        // Dependencies install in list order. One that did not complete and left no error is not
        // marked present, and the loop moves on.
        for (dep in precedingDeps) {
            val depProgress = collectInstall(itemKey, dep)
            // The error is read from the item's operation entry in state, not from the returned
            // progress.
            if (moduleManagementState.value.activeOperations[itemKey]?.errorMessage != null) {
                return false
            }
            if (depProgress != null) {
                markModuleLocallyPresent(dep)
            }
        }
        return true
    }

    /** Collects the install of [module]; returns the completed progress, or null if it did not complete. */
    private suspend fun collectInstall(
        itemKey: String,
        module: DownloadableModule,
        relativePathsToIgnore: Set<String>? = null,
    ): ModuleDownloadProgress? {
        // Filled by the collector; element stays null unless the install completes.
        val completed = Ref.ObjectRef<ModuleDownloadProgress?>()
        dependencies.moduleInstaller
            .install(module, relativePathsToIgnore)
            .collect(ModuleInstallCollector(this, itemKey, completed, module))
        return completed.element
    }

    private suspend fun installWordFormsProvider(item: ModuleManagementItem) {
        if (item.kind != ModuleKind.DICTIONARY) return
        // A dictionary being installed cancels a scheduled deletion of its word-forms provider.
        cancelScheduledWordFormsProviderDeletionIfNeeded(item.abbreviation)
        // Also install the dictionary's word-forms provider when one is available; failures are ignored.
        val provider =
            runCatching { dependencies.wordFormsCompanionResolver.providerFor(item.abbreviation) }
                .getOrNull() ?: return
        // A failing provider install yields null and leaves the dictionary install in place.
        val installed = runCatching { collectInstall(item.key, provider) }.getOrNull()
        if (installed != null) {
            markModuleLocallyPresent(provider)
        }
    }

    /**
     * When the dictionary's coverage is [WordFormsCoverageStatus.COVERED] with a resolved
     * provider, cancels a scheduled deletion of that provider dictionary.
     */
    private suspend fun cancelScheduledWordFormsProviderDeletionIfNeeded(dictionaryAbbreviation: String) {
        // Best-effort: a failing coverage lookup is treated as no coverage.
        val coverage =
            runCatching { dependencies.wordFormsCompanionResolver.coverage() }
                .getOrElse { emptyList() }
                .firstOrNull {
                    // Abbreviations are compared ignoring case here and when matching the provider
                    // below.
                    it.dictionaryAbbreviation.equals(dictionaryAbbreviation, ignoreCase = true)
                } ?: return
        if (coverage.status != WordFormsCoverageStatus.COVERED) return
        val providerAbbreviation = coverage.providerAbbreviation ?: return
        // A blank provider abbreviation is treated as no provider.
        if (providerAbbreviation.isBlank()) return

        // Use the scheduled deletions from the state; when there are none, read them from the applier.
        val scheduled =
            moduleManagementState.value.scheduledDeletions
                .ifEmpty {
                    runCatching { dependencies.modulePendingOperationApplier.listScheduledModuleDeletions() }
                        .getOrElse { emptyList() }
                }.firstOrNull {
                    it.kind == ModuleKind.DICTIONARY &&
                        it.abbreviation.equals(providerAbbreviation, ignoreCase = true)
                } ?: return

        // Unlike the lookups above, this call is not wrapped, so an exception from it ends the
        // surrounding job before the provider is installed.
        dependencies.modulePendingOperationApplier.cancelScheduledDeletion(
            scheduled.kind,
            scheduled.abbreviation,
        )
        store.updateState { state ->
            state.copy(
                scheduledDeletions =
                    state.scheduledDeletions.filterNot {
                        it.installedModuleKey == scheduled.installedModuleKey
                    },
            )
        }
        store.recomputeDerivedState()
    }

    private fun markInstalled(
        itemKey: String,
        downloadableId: String,
        installedSizeBytes: Long?,
    ) {
        // One updateState call marks the module present, clears its update flag, stores its size
        // and removes the item's operation entry.
        store.updateState { state ->
            state.copy(
                downloadableModules =
                    state.downloadableModules.map { module ->
                        if (module.id == downloadableId) {
                            module.copy(
                                locallyPresent = true,
                                updateAvailable = false,
                                installedSizeBytes = installedSizeBytes,
                            )
                        } else {
                            module
                        }
                    },
                activeOperations = state.activeOperations - itemKey,
            )
        }
        // Derived state is recomputed after the change, then the module list refreshes word-forms
        // languages and the selected bundle's contents.
        store.recomputeDerivedState()
        moduleList.refreshLanguagesNeedingWordForms()
        moduleList.refreshSelectedBundleContentsIfNeeded(itemKey)
    }

    private fun markModuleLocallyPresent(module: DownloadableModule) {
        store.updateState { state ->
            state.copy(
                downloadableModules =
                    state.downloadableModules.map {
                        // Leaves installedSizeBytes and activeOperations alone, since dependencies
                        // and providers share the item's operation entry.
                        if (it.id == module.id) it.copy(locallyPresent = true, updateAvailable = false) else it
                    },
            )
        }
    }

    internal fun startUpdate(
        item: ModuleManagementItem,
        relativePathsToIgnore: Set<String>? = null,
        precedingDeps: List<DownloadableModule> = emptyList(),
    ) {
        // Items without a downloadable module start no update job.
        val module = item.downloadableModule ?: return
        trackOperationJob(item.key) {
            if (!installPrecedingDependencies(item.key, precedingDeps)) {
                return@trackOperationJob
            }
            val completed =
                collectInstall(
                    itemKey = item.key,
                    module = module,
                    relativePathsToIgnore = relativePathsToIgnore,
                )
            // The provider is installed even when the update itself was only scheduled.
            installWordFormsProvider(item)
            when {
                // The update was installed right away.
                completed != null -> markInstalled(item.key, module.id, completed.installedSizeBytes)
                // Not installed now: if the update is still scheduled, record it and ask for a restart.
                else -> {
                    val stillPending =
                        dependencies.modulePendingOperationApplier.listScheduledModuleUpdates().any {
                            it.kind == item.kind && it.abbreviation.equals(item.abbreviation, ignoreCase = true)
                        }
                    // Neither installed nor scheduled: the job ends without changing state here.
                    if (!stillPending) return@trackOperationJob
                    val update = ScheduledModuleUpdate(item.kind, item.abbreviation)
                    store.updateState { state ->
                        val scheduled =
                            if (state.scheduledUpdates.none {
                                    it.installedModuleKey == update.installedModuleKey
                                }
                            ) {
                                state.scheduledUpdates + update
                            } else {
                                state.scheduledUpdates
                            }
                        state.copy(scheduledUpdates = scheduled, activeOperations = state.activeOperations - item.key)
                    }
                    // A scheduled update needs a restart; onOperationJobEnded offers it once no
                    // job remains.
                    restart.markRestartPending()
                    store.recomputeDerivedState()
                    moduleList.refreshSelectedBundleContentsIfNeeded(item.key)
                }
            }
        }
    }

    /** Deletes [item]'s files, keeping every path in [relativePathsToKeep]. */
    internal fun startDelete(item: ModuleManagementItem, relativePathsToKeep: Set<String> = emptySet()) {
        // Deletion progress and completion are applied by ModuleDeletionCollector through this
        // runner.
        trackOperationJob(item.key) {
            dependencies.moduleUninstaller
                .uninstall(item.kind, item.abbreviation, relativePathsToKeep)
                .collect(ModuleDeletionCollector(item, this))
        }
    }

    internal fun updateActiveOperation(
        itemKey: String,
        transform: (ModuleManagementOperation) -> ModuleManagementOperation,
    ) {
        // A missing entry leaves the state unchanged, so progress arriving after a cancel does not
        // recreate the operation.
        store.updateState { state ->
            val operation =
                state.activeOperations[itemKey]
                    ?: return@updateState state
            state.copy(
                activeOperations = state.activeOperations + (itemKey to transform(operation)),
            )
        }
    }

    internal fun removeActiveOperation(itemKey: String) {
        // Leaves the state unchanged when there is no operation for the key.
        store.updateState { state ->
            if (state.activeOperations.containsKey(itemKey)) {
                state.copy(activeOperations = state.activeOperations - itemKey)
            } else {
                state
            }
        }
    }

    private companion object {
        /**
         * One work ID is used for every keep-alive session.
         */
        const val OPERATIONS_KEEP_ALIVE_WORK_ID = "module_operations"
    }
}
