/*
 * Routes every UI event of a module management screen to one of several controllers and exposes
 * the shared state and one-shot commands to the UI. A single ModuleManagementStateStore supplies
 * the coroutine scope, the mutable state flow and the command channel, and every controller is
 * built around that same store instance. Some controllers also receive this view model so they can
 * call back into it. Opening the screen, choosing a direction and going back each cancel in-flight
 * loads, rewrite the state, recompute derived state and then restart the data observers, in that
 * order. Simpler events go straight to the controller that owns them.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.module.bundle.BundleExtraFilesChoice

/**
 * Property initializers run top to bottom, so the store exists before any controller is built, and
 * the restart controller exists before its prompt flow is read further down; reordering these
 * declarations would break that.
 */
class ModuleManagementViewModel(
    dependencies: ModuleManagementDependencies,
    dispatcherProvider: DispatcherProvider,
) {
    /**
     * Single owner of scope, state and command channel; the fields below only alias its members so
     * this class and the controllers mutate the same objects.
     */
    private val store = ModuleManagementStateStore(dependencies, dispatcherProvider)
    private val scope: CoroutineScope = store.scope
    private val stateFlow: MutableStateFlow<ModuleManagementState> = store.stateFlow

    /**
     * Read-only view for the UI; writes go through the store, mainly via updateState.
     */
    val state: StateFlow<ModuleManagementState> = stateFlow.asStateFlow()
    /**
     * receiveAsFlow hands each command to only one collector, so a command is consumed once rather
     * than replayed to every observer.
     */
    val commands: Flow<ModuleManagementUiCommand> = store.commandsChannel.receiveAsFlow()

    /**
     * All controllers share the store; only those given this can call back into the view model.
     */
    internal val moduleList = ModuleManagementModuleListController(store, this, dependencies, dispatcherProvider)
    internal val registry = ModuleManagementRegistryController(store, this, dependencies, dispatcherProvider)
    internal val extraRegistries = ModuleManagementExtraRegistriesController(store, dependencies, dispatcherProvider)
    internal val operationFlow = ModuleManagementOperationFlowController(store, this, dependencies)
    internal val operationRunner = ModuleManagementOperationRunner(store, this, dependencies)
    internal val share = ModuleManagementShareController(store, dependencies, dispatcherProvider)
    internal val restart = ModuleManagementRestartController(store, this, dependencies)

    /**
     * Re-exposed directly because the background restart prompt has its own flow outside
     * ModuleManagementState.
     */
    val backgroundRestartPrompt: StateFlow<Boolean> = restart.backgroundRestartPrompt

    init {
        // The worker gets a callback that lets the list controller end the downloadable-modules
        // loading flag once a list has been published.
        store.startListWorker(moduleList::finishDownloadableModulesLoadingIfListPublished)
    }

    /**
     * Pure dispatcher: each branch either edits state in place or delegates to the controller
     * owning that concern.
     */
    fun onEvent(event: ModuleManagementUiEvent) {
        when (event) {
            is ModuleManagementUiEvent.Open -> open(event)
            is ModuleManagementUiEvent.ProfilePrefsChanged -> {
                // Derived state depends on the profile prefs, so it is recomputed right after they
                // change.
                store.setProfilePrefs(event.profilePrefs)
                store.recomputeDerivedState()
            }
            // Window lifecycle events go to the restart controller, which decides about prompts
            // and dismissal.
            ModuleManagementUiEvent.Shown -> restart.windowShown()
            ModuleManagementUiEvent.Close -> close()
            ModuleManagementUiEvent.RequestDismiss -> restart.requestDismiss()
            ModuleManagementUiEvent.DismissRestartPrompt -> restart.dismissRestartPrompt()
            is ModuleManagementUiEvent.DirectionSelected -> directionSelected(event.direction)
            ModuleManagementUiEvent.NavigateBack -> navigateBack()
            is ModuleManagementUiEvent.LanguageSelected -> moduleList.languageSelected(event.language)
            is ModuleManagementUiEvent.ItemQueryChanged -> store.updateState { it.copy(itemQuery = event.query) }
            is ModuleManagementUiEvent.AvailabilityFilterSelected -> moduleList.availabilityFilterSelected(event.filter)
            // The three toggles flip independent filter flags; directionSelected and navigateBack
            // reset all of them to false.
            ModuleManagementUiEvent.ToggleAddedUpdatedOnly -> moduleList.toggleAddedUpdatedOnly()
            ModuleManagementUiEvent.ToggleAvailableOnly -> moduleList.toggleAvailableOnly()
            ModuleManagementUiEvent.ToggleFromExtraRegistriesOnly -> moduleList.toggleFromExtraRegistriesOnly()
            is ModuleManagementUiEvent.ExpandedKindsChanged -> moduleList.persistExpandedModuleKinds(event.kinds)
            // Extra-registry events form small dialog flows: show or enter, edit or toggle, then
            // confirm or dismiss.
            ModuleManagementUiEvent.ShowExtraRegistryAddDialog ->
                extraRegistries.showExtraRegistryAddDialog()
            ModuleManagementUiEvent.DismissExtraRegistryAddDialog ->
                extraRegistries.dismissExtraRegistryAddDialog()
            is ModuleManagementUiEvent.ExtraRegistryAddUrlChanged ->
                extraRegistries.addUrlChanged(event.url)
            ModuleManagementUiEvent.CheckExtraRegistryUrl ->
                extraRegistries.checkExtraRegistryUrl()
            ModuleManagementUiEvent.ConfirmAddExtraRegistry ->
                extraRegistries.confirmAddExtraRegistry()
            is ModuleManagementUiEvent.ShowExtraRegistryDetails ->
                extraRegistries.showExtraRegistryDetails(event.fileName)
            ModuleManagementUiEvent.DismissExtraRegistryDetails ->
                extraRegistries.dismissDetails()
            is ModuleManagementUiEvent.CopyExtraRegistryDetails ->
                extraRegistries.copyDetails(event.text)
            is ModuleManagementUiEvent.EnterExtraRegistrySelection ->
                extraRegistries.enterExtraRegistrySelection(event.fileName)
            is ModuleManagementUiEvent.ToggleExtraRegistrySelection ->
                extraRegistries.toggleExtraRegistrySelection(event.fileName)
            ModuleManagementUiEvent.ExitExtraRegistrySelection ->
                extraRegistries.exitExtraRegistrySelection()
            ModuleManagementUiEvent.RequestDeleteSelectedExtraRegistries ->
                extraRegistries.requestDeleteSelectedExtraRegistries()
            ModuleManagementUiEvent.ConfirmDeleteExtraRegistry ->
                extraRegistries.confirmDeleteExtraRegistry()
            ModuleManagementUiEvent.DismissDeleteExtraRegistry ->
                extraRegistries.dismissDelete()
            is ModuleManagementUiEvent.ItemSelected -> moduleList.selectItem(event.itemKey)
            is ModuleManagementUiEvent.StartOperation -> operationFlow.startOperation(event.item, event.kind)
            // Each confirmation dialog has a matching confirm and dismiss event handled by the
            // operation flow controller.
            ModuleManagementUiEvent.ConfirmBundleOperation -> operationFlow.confirmBundleOperation()
            ModuleManagementUiEvent.DismissBundleOperationConfirmation ->
                operationFlow.dismissBundleOperationConfirmation()
            ModuleManagementUiEvent.ConfirmDependencyInstall -> operationFlow.confirmDependencyInstall()
            ModuleManagementUiEvent.DismissDependencyInstallConfirmation ->
                operationFlow.dismissDependencyInstallConfirmation()
            // The two bundle extra-file buttons differ only in the BundleExtraFilesChoice passed
            // through.
            ModuleManagementUiEvent.ConfirmBundleExtraFilesAll ->
                operationFlow.confirmBundleExtraFiles(BundleExtraFilesChoice.ALL)
            ModuleManagementUiEvent.ConfirmBundleExtraFilesUnmodified ->
                operationFlow.confirmBundleExtraFiles(BundleExtraFilesChoice.UNMODIFIED)
            ModuleManagementUiEvent.DismissBundleConfirmation ->
                operationFlow.dismissBundleExtraFilesConfirmation()
            // The boolean is the keep choice: the delete button passes false, the keep button
            // passes true.
            ModuleManagementUiEvent.ConfirmStillUsedDelete -> operationFlow.confirmStillUsed(false)
            ModuleManagementUiEvent.ConfirmStillUsedKeep -> operationFlow.confirmStillUsed(true)
            ModuleManagementUiEvent.DismissStillUsedConfirmation -> operationFlow.dismissStillUsedConfirmation()
            ModuleManagementUiEvent.ConfirmAdditionalModuleDeletion -> operationFlow.confirmAdditionalModuleDeletion()
            ModuleManagementUiEvent.DismissAdditionalModuleDeletion -> operationFlow.dismissAdditionalModuleDeletion()
            // Cancellation and scheduled-work events go to the runner, which owns the running
            // operations.
            ModuleManagementUiEvent.CancelActiveOperation -> operationRunner.cancelSelectedOperation()
            is ModuleManagementUiEvent.CancelScheduledDeletion ->
                operationRunner.cancelScheduledDeletion(event.item)
            is ModuleManagementUiEvent.CancelScheduledUpdate ->
                operationRunner.cancelScheduledUpdate(event.item)
            ModuleManagementUiEvent.ApplyPendingModuleRegistry -> registry.applyPendingModuleRegistry()
            ModuleManagementUiEvent.ForceRegistryRefresh -> registry.forceRegistryRefresh()
            ModuleManagementUiEvent.ShowRegistryRefreshError -> registry.showRefreshError()
            ModuleManagementUiEvent.DismissRegistryRefreshError -> registry.dismissRefreshError()
            // Clearing all highlights is two-step: the first event asks for confirmation, and only
            // the confirm event performs it.
            ModuleManagementUiEvent.ClearAllUpdateHighlights -> moduleList.requestClearAllUpdateHighlights()
            ModuleManagementUiEvent.ConfirmClearAllUpdateHighlights -> moduleList.confirmClearAllUpdateHighlights()
            ModuleManagementUiEvent.DismissClearAllUpdateHighlights -> moduleList.dismissClearAllUpdateHighlights()
            is ModuleManagementUiEvent.ClearUpdateHighlight -> moduleList.clearUpdateHighlight(event.item)
            ModuleManagementUiEvent.UnlockHiddenDownloadAccess ->
                operationFlow.unlockHiddenDownloadAccess()
            ModuleManagementUiEvent.DismissHiddenModuleDownloadProhibition ->
                operationFlow.dismissHiddenModuleDownloadProhibition()
            is ModuleManagementUiEvent.ShareModule -> share.shareModule(event.item)
            ModuleManagementUiEvent.ModuleShareArchiveHandedOff -> share.archiveHandedOff()
            // send is a suspending call, so it is launched in the store scope to keep onEvent
            // non-suspending.
            ModuleManagementUiEvent.RestartApp ->
                scope.launch { store.commandsChannel.send(ModuleManagementUiCommand.RestartApp) }
        }
    }

    /**
     * Public entry points outside onEvent for the background restart prompt.
     */
    fun dismissBackgroundRestartPrompt() {
        restart.dismissBackgroundRestartPrompt()
    }

    fun restartAfterBackgroundOperations() {
        restart.restartAfterBackgroundOperations()
    }

    /**
     * Starts a fresh state instead of copying, so everything except running operations,
     * restartPending and share availability falls back to its default.
     */
    private fun open(event: ModuleManagementUiEvent.Open) {
        store.setProfilePrefs(event.profilePrefs)
        // Loads and share work from the previous session are cancelled before the state they would
        // write into is replaced.
        moduleList.cancelDownloadAndUpdateDeleteLoads()
        share.cancel()
        // Only the MODULES direction opens in loading state; for example, opening on
        // EXTRA_REGISTRIES leaves downloadableModulesLoading false.
        val showsDownloadLoading = event.initialDirection == ModuleManagementDirection.MODULES
        store.updateState { state ->
            ModuleManagementState(
                direction = event.initialDirection,
                focusModuleKind = event.focusModuleKind,
                activeOperations = operationRunner.runningOperations(state),
                restartPending = state.restartPending,
                moduleShareAvailable = share.available,
                downloadableModulesLoading = showsDownloadLoading,
            )
        }
        // The new state changes direction and prefs, so derived fields must be rebuilt before the
        // observers restart and read them.
        store.recomputeDerivedState()
        restartDataObservers()
        moduleList.refreshLanguagesNeedingWordForms()
    }

    private fun close() {
        // If the restart controller reports the window is not closed, loads, share work and the
        // registry refresh keep running.
        if (!restart.windowClosed()) return
        moduleList.cancelDownloadAndUpdateDeleteLoads()
        share.cancel()
        registry.cancelRefresh()
    }

    /**
     * Resets filters, query, selection and every confirmation dialog, keeping only the running
     * operations from the old state.
     */
    private fun directionSelected(direction: ModuleManagementDirection) {
        moduleList.cancelDownloadAndUpdateDeleteLoads()
        val showsDownloadLoading = direction == ModuleManagementDirection.MODULES
        store.updateState { state ->
            val keepsLanguagesList = !state.downloadableLanguageCodes.isEmpty()
            state.copy(
                direction = direction,
                selectedLanguage = when {
                    // For example, MODULES with codes known gets a resolved language and
                    // moduleRegistryReady true; MODULES with no codes gets null and false; other
                    // directions keep both values unchanged.
                    showsDownloadLoading && keepsLanguagesList ->
                        moduleList.resolveDownloadLanguageSelection(state.downloadableLanguageCodes)
                    showsDownloadLoading -> null
                    else -> state.selectedLanguage
                },
                availabilityFilter = ModuleManagementAvailabilityFilter.ALL,
                addedUpdatedOnly = false,
                availableOnly = false,
                fromExtraRegistriesOnly = false,
                itemQuery = "",
                selectedItemKey = null,
                activeOperations = operationRunner.runningOperations(state),
                bundleOperationConfirmation = null,
                dependencyInstallConfirmation = null,
                bundleStillUsedConfirmation = null,
                items = if (showsDownloadLoading) emptyList() else state.items,
                groupedItems = if (showsDownloadLoading) emptyMap() else state.groupedItems,
                downloadableModules = if (showsDownloadLoading) emptyList() else state.downloadableModules,
                downloadableModulesLoading =
                    if (showsDownloadLoading) true else state.downloadableModulesLoading,
                languageModulesLoadedRequestKey =
                    if (showsDownloadLoading) null else state.languageModulesLoadedRequestKey,
                updateDeleteModulesLoaded = if (showsDownloadLoading) false else state.updateDeleteModulesLoaded,
                updateDeleteRegistryLoaded = if (showsDownloadLoading) false else state.updateDeleteRegistryLoaded,
                moduleRegistryReady = when {
                    showsDownloadLoading && keepsLanguagesList -> true
                    showsDownloadLoading -> false
                    else -> state.moduleRegistryReady
                },
                additionalModuleDeletionConfirmation = null,
                hiddenModuleDownloadProhibition = null,
                extraRegistryPendingDeleteFileNames = null,
                extraRegistryDetails = null,
                clearAllUpdateHighlightsConfirmationVisible = false,
                extraRegistrySelectedFileNames = emptySet(),
            )
        }
        store.recomputeDerivedState()
        restartDataObservers()
        // Only the extra registries page triggers its own load and refresh here; other pages
        // depend on the observers restarted above.
        if (direction == ModuleManagementDirection.EXTRA_REGISTRIES) {
            extraRegistries.loadAndRefreshExtraRegistries()
        }
    }

    /**
     * Back first leaves extra-registry selection mode if it is active, staying on the same page.
     */
    private fun navigateBack() {
        val current = stateFlow.value
        if (current.direction == ModuleManagementDirection.EXTRA_REGISTRIES &&
            current.extraRegistrySelectionMode) {
            extraRegistries.exitExtraRegistrySelection()
            return
        }
        // Every direction leads back to the start page; without a direction there is nowhere to go back to.
        val next = when (current.direction) {
            ModuleManagementDirection.MODULES,
            ModuleManagementDirection.COMPOSITE_BIBLE,
            ModuleManagementDirection.EXTRA_REGISTRIES,
            -> null
            null -> return
        }
        // Unlike directionSelected, this also cancels extra-registry loads, because the page is
        // being left entirely.
        moduleList.cancelDownloadAndUpdateDeleteLoads()
        extraRegistries.cancelLoads()
        // Clears the direction and every filter and dialog, but keeps the loaded lists and loading
        // flags, unlike directionSelected.
        store.updateState { state ->
            state.copy(
                direction = next,
                selectedLanguage = null,
                availabilityFilter = ModuleManagementAvailabilityFilter.ALL,
                addedUpdatedOnly = false,
                availableOnly = false,
                fromExtraRegistriesOnly = false,
                itemQuery = "",
                selectedItemKey = null,
                activeOperations = operationRunner.runningOperations(state),
                bundleOperationConfirmation = null,
                dependencyInstallConfirmation = null,
                bundleStillUsedConfirmation = null,
                additionalModuleDeletionConfirmation = null,
                hiddenModuleDownloadProhibition = null,
                extraRegistryPendingDeleteFileNames = null,
                extraRegistryDetails = null,
                clearAllUpdateHighlightsConfirmationVisible = false,
                extraRegistrySelectedFileNames = emptySet(),
            )
        }
        store.recomputeDerivedState()
        restartDataObservers()
    }

    /**
     * Called after every page change so each observer restarts against the new direction and
     * filters; the order below is the order they restart in.
     */
    private fun restartDataObservers() {
        restart.restartPendingOpsCheck()
        moduleList.restartInstalledModulesLoad()
        registry.ensureRegistryUpToDateCheck()
        moduleList.restartLanguageModulesLoad()
        registry.handlePageTransition()
    }
}
