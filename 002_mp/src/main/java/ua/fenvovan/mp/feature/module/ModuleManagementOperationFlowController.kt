/*
 * Drives the download, update and delete flows for the module management screen, turning each
 * request into either a pending confirmation held in ModuleManagementState or a call on the view
 * model's operation runner. Download and update first resolve dependencies against a catalog
 * merged from state and the cached registry, and may stop on a dependency confirmation. Bundles
 * then go through an extra-files inspection, and bundle deletes also go through a still-used
 * check, before the runner starts. Each pending question is a nullable state field: its confirm
 * method reads and clears it and carries on. Between these steps, preceding dependencies for
 * bundles are stashed per item key.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFiles
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFilesChoice
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.module.registry.ModuleDependencyResolver
import ua.fenvovan.mp.domain.module.registry.ModuleHiddenDownloadAccess
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFileUsage

/**
 * Apart from the stash, all shared state lives in the store's state flow and is changed through
 * store.updateState, while asynchronous steps run in store.scope.
 */
internal class ModuleManagementOperationFlowController(
    private val store: ModuleManagementStateStore,
    private val viewModel: ModuleManagementViewModel,
    private val dependencies: ModuleManagementDependencies,
) {
    private val scope: CoroutineScope = store.scope
    private val stateFlow: MutableStateFlow<ModuleManagementState> = store.stateFlow
    /**
     * Stashed preceding dependencies, keyed by the bundle item's key, so several bundle
     * operations awaiting inspection or confirmation each keep their own dependencies.
     * startBundleOperationWithPrecedingDeps sets an entry, and performConfirmedBundleOperation
     * takes it. Dismissing the bundle or extra-files confirmation also clears it.
     */
    private val pendingBundlePrecedingDepsByKey = mutableMapOf<String, List<DownloadableModule>>()

    /**
     * Read through the view model on every access rather than captured once at construction.
     */
    private val operationRunner: ModuleManagementOperationRunner
        get() = viewModel.operationRunner

    internal fun dismissHiddenModuleDownloadProhibition() {
        store.updateState { current -> current.copy(hiddenModuleDownloadProhibition = null) }
    }

    /**
     * The key is read before the state update clears the dialog. The stash is dropped too, because
     * the confirmed path that would take it will not run.
     */
    internal fun dismissBundleOperationConfirmation() {
        val itemKey = stateFlow.value.bundleOperationConfirmation?.item?.key
        itemKey?.let { pendingBundlePrecedingDepsByKey.remove(it) }
        store.updateState { current -> current.copy(bundleOperationConfirmation = null) }
        itemKey?.let(operationRunner::removeActiveOperation)
    }

    /**
     * Dismissing ends the flow, so the item's active operation is removed and the item can be
     * started again.
     */
    internal fun dismissDependencyInstallConfirmation() {
        val itemKey = stateFlow.value.dependencyInstallConfirmation?.primaryItem?.key
        store.updateState { current -> current.copy(dependencyInstallConfirmation = null) }
        itemKey?.let(operationRunner::removeActiveOperation)
    }

    /**
     * Like the plain bundle confirmation, this also drops any stashed preceding dependencies for
     * the item.
     */
    internal fun dismissBundleExtraFilesConfirmation() {
        val itemKey = stateFlow.value.bundleExtraFilesConfirmation?.item?.key
        itemKey?.let { pendingBundlePrecedingDepsByKey.remove(it) }
        store.updateState { current -> current.copy(bundleExtraFilesConfirmation = null) }
        itemKey?.let(operationRunner::removeActiveOperation)
    }

    /**
     * Cancels the bundle delete at its last question; the kept and still-used paths collected so
     * far are discarded with the dialog.
     */
    internal fun dismissStillUsedConfirmation() {
        val itemKey = stateFlow.value.bundleStillUsedConfirmation?.item?.key
        store.updateState { current -> current.copy(bundleStillUsedConfirmation = null) }
        itemKey?.let(operationRunner::removeActiveOperation)
    }

    /**
     * The key comes from the pending item itself, since this confirmation stores the whole item
     * rather than a wrapper.
     */
    internal fun dismissAdditionalModuleDeletion() {
        val itemKey = stateFlow.value.additionalModuleDeletionConfirmation?.key
        store.updateState { current -> current.copy(additionalModuleDeletionConfirmation = null) }
        itemKey?.let(operationRunner::removeActiveOperation)
    }

    internal fun unlockHiddenDownloadAccess() {
        val current = stateFlow.value.hiddenDownloadAccess
        // When access already allows hidden downloads, the state is left untouched.
        if (current.allowsHiddenDownload()) return
        store.updateState { current -> current.copy(hiddenDownloadAccess = ModuleHiddenDownloadAccess.UNLOCKED) }
    }

    /**
     * Entry point for a user request. Its checks run in this order: an operation already in
     * progress, then the hidden-download gate, then marking the item busy and dispatching by kind.
     */
    internal fun startOperation(
        item: ModuleManagementItem,
        kind: ModuleManagementOperationKind,
    ) {
        val currentState = stateFlow.value
        // Repeated requests for an item whose operation is still in progress are ignored; a
        // finished or absent entry lets a new one begin.
        if (currentState.activeOperations[item.key]?.isInProgress() == true) return
        // A hidden module can be downloaded only once access allows it. Otherwise the prohibition
        // dialog is shown, with the module's license or an empty string when there is no
        // downloadable module. No operation is begun, so dismissing that dialog has nothing to
        // remove.
        if (kind == ModuleManagementOperationKind.DOWNLOAD &&
            item.hidden &&
            !currentState.hiddenDownloadAccess.allowsHiddenDownload()
        ) {
            store.updateState { current ->
                current.copy(
                    hiddenModuleDownloadProhibition = HiddenModuleDownloadProhibition(
                        abbreviation = item.abbreviation,
                        description = item.description,
                        licenseHtml = item.downloadableModule?.licenseHtml.orEmpty(),
                    ),
                )
            }
            return
        }
        // Marks the item busy before any asynchronous work, so a second call hits the in-progress
        // check above. Later stopping points, such as a missing dependency or a dismissed dialog,
        // remove this entry.
        operationRunner.beginOperation(item, kind)
        // Download and update resolve dependencies in the scope. Delete skips resolution and goes
        // to bundle inspection, the additional-module confirmation or the runner.
        when (kind) {
            ModuleManagementOperationKind.DOWNLOAD,
            ModuleManagementOperationKind.UPDATE,
            -> scope.launch { resolveDependenciesThenStart(item, kind) }
            ModuleManagementOperationKind.DELETE -> {
                if (item.kind == ModuleKind.BUNDLE) {
                    startBundleOperation(item, kind)
                    return
                }
                // Additional modules are deleted only after their own confirmation.
                if (kind == ModuleManagementOperationKind.DELETE && item.isAdditional) {
                    store.updateState { current ->
                        current.copy(additionalModuleDeletionConfirmation = item)
                    }
                    return
                }
                // A plain delete starts only in the MODULES direction; for any other direction, or
                // none, nothing is started here.
                when (currentState.direction) {
                    ModuleManagementDirection.MODULES -> when (kind) {
                        ModuleManagementOperationKind.DOWNLOAD -> operationRunner.startDownload(item)
                        ModuleManagementOperationKind.UPDATE -> operationRunner.startUpdate(item)
                        ModuleManagementOperationKind.DELETE -> operationRunner.startDelete(item)
                    }
                    ModuleManagementDirection.COMPOSITE_BIBLE,
                    ModuleManagementDirection.EXTRA_REGISTRIES,
                    null,
                    -> Unit
                }
            }
        }
    }

    /**
     * A missing dependency ends the flow with an error message. A result that needs confirmation
     * parks in dependencyInstallConfirmation, and any other result proceeds at once.
     */
    private suspend fun resolveDependenciesThenStart(
        item: ModuleManagementItem,
        operation: ModuleManagementOperationKind,
    ) {
        val primary = item.downloadableModule
        // With no downloadable module there is nothing to resolve. The empty list also finds no
        // fallback module, so there are no preceding dependencies.
        if (primary == null) {
            proceedAfterDependencyResolution(item, operation, modulesToInstallOrUpdate = emptyList())
            return
        }
        val catalog = dependencyCatalog()
        when (val result = ModuleDependencyResolver.resolve(primary, catalog)) {
            is ModuleDependencyResolver.ResolveResult.MissingDependency -> {
                // Removing the active operation lets the user try again after the registry gains
                // the module.
                operationRunner.removeActiveOperation(item.key)
                store.updateState { current ->
                    current.copy(
                        errorMessage = "Required module \"${result.abbreviation}\" (needed by " +
                            "${result.requiredByAbbreviation}) is not in the registry.",
                    )
                }
            }
            is ModuleDependencyResolver.ResolveResult.Success -> {
                // The errorMessage is cleared so that an earlier failure is not shown next to the
                // confirmation.
                if (result.installSet.requiresConfirmation) {
                    store.updateState { current ->
                        current.copy(
                            errorMessage = null,
                            dependencyInstallConfirmation = DependencyInstallConfirmation(
                                primaryItem = item,
                                operation = operation,
                                modulesToInstallOrUpdate = result.installSet.modulesToInstallOrUpdate,
                            ),
                        )
                    }
                } else {
                    proceedAfterDependencyResolution(
                        item,
                        operation,
                        result.installSet.modulesToInstallOrUpdate,
                    )
                }
            }
        }
    }

    /**
     * Merges the modules held in state with the cached registry by id, and state entries win.
     * Example: state has A (newer) and the cache has A (older) and B, so the result is the newer
     * A, then B. State entries come first in insertion order. A null cached registry leaves only
     * the state modules.
     */
    private suspend fun dependencyCatalog(): List<DownloadableModule> {
        val current = stateFlow.value.downloadableModules
        val merged = current.associateBy { it.id }.toMutableMap()
        // getOrPut adds a cached module only when its id is not already in the map.
        dependencies.moduleRegistryRepository.loadCachedModuleRegistry()?.modules.orEmpty()
            .forEach { module -> merged.getOrPut(module.id) { module } }
        current.forEach { module -> merged[module.id] = module }
        return merged.values.toList()
    }

    /**
     * The dialog is cleared before launching, so a second confirm tap finds no confirmation and
     * returns.
     */
    internal fun confirmDependencyInstall() {
        val confirmation = stateFlow.value.dependencyInstallConfirmation ?: return
        store.updateState { current -> current.copy(dependencyInstallConfirmation = null) }
        scope.launch {
            proceedAfterDependencyResolution(
                item = confirmation.primaryItem,
                operation = confirmation.operation,
                modulesToInstallOrUpdate = confirmation.modulesToInstallOrUpdate,
            )
        }
    }

    /**
     * Starts the operation once dependencies are resolved: all modules in
     * [modulesToInstallOrUpdate] except the last are run first as preceding dependencies.
     * An empty [modulesToInstallOrUpdate] falls back to the item's own module.
     */
    private fun proceedAfterDependencyResolution(
        item: ModuleManagementItem,
        operation: ModuleManagementOperationKind,
        modulesToInstallOrUpdate: List<DownloadableModule>,
    ) {
        // Example: a list of C, B, A gives C and B as preceding dependencies, while the last entry
        // is not passed on. An empty list with a downloadable module becomes just that module, so
        // there are no preceding dependencies.
        val modules = modulesToInstallOrUpdate.ifEmpty {
            listOfNotNull(item.downloadableModule)
        }
        val precedingDeps = modules.dropLast(1)
        // Bundles take the inspection path. A map entry is stashed only when there are preceding
        // dependencies.
        if (item.kind == ModuleKind.BUNDLE) {
            if (precedingDeps.isEmpty()) {
                startBundleOperation(item, operation)
            } else {
                startBundleOperationWithPrecedingDeps(item, operation, precedingDeps)
            }
            return
        }
        // The operation here only comes from the download and update path, so the DELETE branch
        // does nothing.
        operationRunner.beginOperation(item, operation)
        when (operation) {
            ModuleManagementOperationKind.DOWNLOAD ->
                operationRunner.startDownload(item, precedingDeps = precedingDeps)
            ModuleManagementOperationKind.UPDATE ->
                operationRunner.startUpdate(item, precedingDeps = precedingDeps)
            ModuleManagementOperationKind.DELETE -> Unit
        }
    }

    private fun startBundleOperationWithPrecedingDeps(
        item: ModuleManagementItem,
        operation: ModuleManagementOperationKind,
        precedingDeps: List<DownloadableModule>,
    ) {
        // The download is deferred until bundle-extra-files handling is resolved; stash
        // the preceding deps so the deferred performConfirmedBundleOperation can run them.
        pendingBundlePrecedingDepsByKey[item.key] = precedingDeps
        startBundleOperation(item, operation)
    }

    /**
     * Inspection is a suspend call, so it runs in the scope instead of on the caller.
     */
    private fun startBundleOperation(
        item: ModuleManagementItem,
        operation: ModuleManagementOperationKind,
    ) {
        scope.launch { inspectThenConfirmBundleOperation(item, operation) }
    }

    /**
     * Chooses which dialog, if any, the bundle operation needs. Updated extra listing files ask
     * through bundleExtraFilesConfirmation whatever the operation. Otherwise a download runs
     * straight away, while update or delete ask for a plain confirmation. Setting one bundle
     * dialog clears the others.
     */
    private suspend fun inspectThenConfirmBundleOperation(
        item: ModuleManagementItem,
        operation: ModuleManagementOperationKind,
    ) {
        val inspection = dependencies.bundleExtraFilesQuery.inspect(
            abbreviation = item.abbreviation,
            expectedListing = item.downloadableModule?.expectedPaths.orEmpty(),
        )
        // A null inspection counts as having no updated paths and falls through to the download or
        // the plain confirmation.
        if (inspection?.updatedExtraListingPaths.orEmpty().isNotEmpty()) {
            // Some extra listing files were updated; ask what to do with them for any operation.
            store.updateState { current ->
                current.copy(
                    bundleOperationConfirmation = null,
                    bundleExtraFilesConfirmation = BundleExtraFilesConfirmation(
                        item = item,
                        operation = operation,
                        extraListingPaths = inspection?.extraListingPaths.orEmpty(),
                        modifiedExtraPaths = inspection?.updatedExtraListingPaths.orEmpty(),
                    ),
                    bundleStillUsedConfirmation = null,
                )
            }
            return
        }
        if (operation == ModuleManagementOperationKind.DOWNLOAD) {
            // No dialog is shown, so the download starts with no ignore set, taking any stashed
            // preceding dependencies.
            performConfirmedBundleOperation(item, operation, null)
            return
        }
        store.updateState { current ->
            current.copy(
                bundleOperationConfirmation = BundleOperationConfirmation(
                    item = item,
                    operation = operation,
                    extraListingPaths = inspection?.extraListingPaths.orEmpty(),
                ),
                bundleExtraFilesConfirmation = null,
                bundleStillUsedConfirmation = null,
            )
        }
    }

    /**
     * Download and update start right away. Delete first checks which extra files are still in
     * use, starting from an empty kept set.
     */
    internal fun confirmBundleOperation() {
        val confirmation = stateFlow.value.bundleOperationConfirmation ?: return
        store.updateState { current -> current.copy(bundleOperationConfirmation = null) }
        when (confirmation.operation) {
            ModuleManagementOperationKind.DOWNLOAD,
            ModuleManagementOperationKind.UPDATE,
            -> performConfirmedBundleOperation(confirmation.item, confirmation.operation, null)
            ModuleManagementOperationKind.DELETE -> scope.launch {
                maybeConfirmStillUsedThenDelete(
                    item = confirmation.item,
                    keepPaths = emptySet(),
                    extraListingPaths = confirmation.extraListingPaths,
                )
            }
        }
    }

    /**
     * Begins the delete operation again and starts it only in the MODULES direction.
     */
    internal fun confirmAdditionalModuleDeletion() {
        val item = stateFlow.value.additionalModuleDeletionConfirmation ?: return
        store.updateState { current -> current.copy(additionalModuleDeletionConfirmation = null) }
        operationRunner.beginOperation(item, ModuleManagementOperationKind.DELETE)
        when (stateFlow.value.direction) {
            ModuleManagementDirection.MODULES -> operationRunner.startDelete(item)
            ModuleManagementDirection.COMPOSITE_BIBLE,
            ModuleManagementDirection.EXTRA_REGISTRIES,
            null,
            -> Unit
        }
    }

    /**
     * BundleExtraFiles turns the choice and the modified extra paths into paths to ignore for
     * download or update, or paths to keep for delete.
     */
    internal fun confirmBundleExtraFiles(choice: BundleExtraFilesChoice) {
        val confirmation = stateFlow.value.bundleExtraFilesConfirmation ?: return
        // Read before the state update clears the confirmation.
        val modifiedPaths = confirmation.modifiedExtraPaths.toSet()
        store.updateState { current -> current.copy(bundleExtraFilesConfirmation = null) }
        when (confirmation.operation) {
            ModuleManagementOperationKind.DOWNLOAD,
            ModuleManagementOperationKind.UPDATE,
            -> performConfirmedBundleOperation(
                item = confirmation.item,
                operation = confirmation.operation,
                relativePathsToIgnore = BundleExtraFiles.relativePathsToIgnoreForDownloadOrUpdate(
                    choice,
                    modifiedPaths,
                ),
            )
            ModuleManagementOperationKind.DELETE -> scope.launch {
                maybeConfirmStillUsedThenDelete(
                    item = confirmation.item,
                    keepPaths = BundleExtraFiles.relativePathsToKeepForDelete(choice, modifiedPaths),
                    extraListingPaths = confirmation.extraListingPaths,
                )
            }
        }
    }

    /**
     * Before a bundle delete, finds extra files that are still in use beyond those already kept.
     * When there are none, or they fall into no category, the delete runs with keepPaths.
     * Otherwise the user is asked through bundleStillUsedConfirmation. A null usage from the
     * provider counts as BundleExtraFileUsage.NONE.
     */
    private suspend fun maybeConfirmStillUsedThenDelete(
        item: ModuleManagementItem,
        keepPaths: Set<String>,
        extraListingPaths: List<String>,
    ) {
        val stillUsed = BundleExtraFiles.stillUsedExtraFiles(
            extraListingPaths = extraListingPaths,
            relativePathsToKeep = keepPaths,
            usage = dependencies.bundleExtraFileUsageProvider.usage() ?: BundleExtraFileUsage.NONE,
        )
        val categories = BundleExtraFiles.categorizeStillUsed(stillUsed)
        if (stillUsed.isEmpty() || categories.isEmpty) {
            performConfirmedBundleOperation(
                item = item,
                operation = ModuleManagementOperationKind.DELETE,
                relativePathsToKeep = keepPaths,
            )
            return
        }
        store.updateState { current ->
            current.copy(
                bundleStillUsedConfirmation = BundleStillUsedConfirmation(
                    item = item,
                    keepPaths = keepPaths,
                    stillUsedPaths = stillUsed,
                    categories = categories,
                ),
            )
        }
    }

    internal fun confirmStillUsed(keepStillUsed: Boolean) {
        val confirmation = stateFlow.value.bundleStillUsedConfirmation ?: return
        store.updateState { current -> current.copy(bundleStillUsedConfirmation = null) }
        // Example: keepPaths {a} and stillUsedPaths {b, c} keep {a, b, c}; when false, only {a} is
        // kept.
        val finalKeepPaths = if (keepStillUsed) {
            confirmation.keepPaths + confirmation.stillUsedPaths
        } else {
            confirmation.keepPaths
        }
        performConfirmedBundleOperation(
            item = confirmation.item,
            operation = ModuleManagementOperationKind.DELETE,
            relativePathsToKeep = finalKeepPaths,
        )
    }

    /**
     * Every bundle path ends here. relativePathsToIgnore is used only for download or update, and
     * relativePathsToKeep only for delete.
     */
    private fun performConfirmedBundleOperation(
        item: ModuleManagementItem,
        operation: ModuleManagementOperationKind,
        relativePathsToIgnore: Set<String>? = null,
        relativePathsToKeep: Set<String> = emptySet(),
    ) {
        // Take and clear this item's stashed dependencies, so they run with at most one confirmed
        // bundle operation. A later operation on the same item starts with an empty list.
        val precedingDeps = pendingBundlePrecedingDepsByKey.remove(item.key).orEmpty()
        operationRunner.beginOperation(item, operation)
        when (operation) {
            ModuleManagementOperationKind.DOWNLOAD -> operationRunner.startDownload(
                item = item,
                relativePathsToIgnore = relativePathsToIgnore,
                precedingDeps = precedingDeps,
            )
            ModuleManagementOperationKind.UPDATE -> operationRunner.startUpdate(
                item = item,
                relativePathsToIgnore = relativePathsToIgnore,
                precedingDeps = precedingDeps,
            )
            // A bundle delete starts only in the MODULES direction; any other direction, or none,
            // starts nothing.
            ModuleManagementOperationKind.DELETE -> when (stateFlow.value.direction) {
                ModuleManagementDirection.MODULES -> operationRunner.startDelete(item, relativePathsToKeep)
                ModuleManagementDirection.COMPOSITE_BIBLE,
                ModuleManagementDirection.EXTRA_REGISTRIES,
                null,
                -> Unit
            }
        }
    }
}
