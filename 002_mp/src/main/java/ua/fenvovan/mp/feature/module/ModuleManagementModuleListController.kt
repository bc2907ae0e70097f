/*
 * Drives the module list of the module management screen: it turns language, filter, selection and
 * highlight actions into edits of the state shared through the store, and loads installed modules,
 * per-language downloadable modules and bundle contents on the store's coroutine scope. Most
 * actions first call store.updateState and then store.recomputeDerivedState, so the derived lists
 * follow the new inputs. Three job fields hold the loads in flight, so that a restart cancels the
 * earlier load. Preference changes are written to store.profilePrefs at once and then sent as a
 * PersistProfilePrefs command through the store's commands channel.
 */
package ua.fenvovan.mp.feature.module

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.module.CommonModuleInfo
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetailBuilder
import ua.fenvovan.mp.domain.module.registry.DownloadableModule
import ua.fenvovan.mp.domain.profile.moduleselection.ModulesProfileContent

class ModuleManagementModuleListController(
    internal val store: ModuleManagementStateStore,
    private val viewModel: ModuleManagementViewModel,
    internal val dependencies: ModuleManagementDependencies,
    internal val dispatcherProvider: DispatcherProvider,
) {
    /**
     * Launched work and state edits go through the store's own scope and flow, not through copies
     * owned by this controller.
     */
    private val scope: CoroutineScope = store.scope
    internal val stateFlow: MutableStateFlow<ModuleManagementState> = store.stateFlow
    /**
     * A getter, so each access reads viewModel.operationRunner again instead of keeping the value
     * seen at construction.
     */
    private val operationRunner get() = viewModel.operationRunner

    /**
     * Each job is cancelled before a new load of the same kind starts, so an older load cannot
     * publish over a newer one.
     */
    private var updateDeleteLoadJob: Job? = null
    private var updateDeleteRegistryJob: Job? = null
    private var languageModulesJob: Job? = null

    /**
     * A failing resolver gives an empty set through runCatching. Codes are lowercased with
     * Locale.ROOT, so "DE" and "de" count as the same language whatever the device locale.
     */
    internal fun refreshLanguagesNeedingWordForms() {
        scope.launch {
            val languages = runCatching {
                dependencies.wordFormsCompanionResolver.languagesNeedingProvider()
            }.getOrDefault(emptySet()).map { it.lowercase(Locale.ROOT) }.toSet()
            // The state is written and derived data recomputed only when the set really changed.
            if (languages != stateFlow.value.languagesNeedingWordForms) {
                store.updateState { it.copy(languagesNeedingWordForms = languages) }
                store.recomputeDerivedState()
            }
        }
    }

    /**
     * Clearing the fields after cancelling turns later cancel calls on them into no-ops.
     */
    internal fun cancelDownloadAndUpdateDeleteLoads() {
        languageModulesJob?.cancel()
        languageModulesJob = null
        updateDeleteLoadJob?.cancel()
        updateDeleteLoadJob = null
        updateDeleteRegistryJob?.cancel()
        updateDeleteRegistryJob = null
    }

    /**
     * The old selected item may not exist in the new language's list, so it is cleared. The
     * pending flag is set to false before restartLanguageModulesLoad, which returns early while
     * that flag is set.
     */
    internal fun languageSelected(language: String?) {
        persistDownloadLanguageSelection(language)
        store.updateState {
            it.copy(
                selectedLanguage = language,
                downloadLanguageSelectionPending = false,
                selectedItemKey = null,
                activeOperations = operationRunner.runningOperations(it),
            )
        }
        store.recomputeDerivedState()
        restartLanguageModulesLoad()
    }

    /**
     * ALL is set as is and keeps the selection. Any other filter toggles: if filter X is already
     * active, picking X again goes back to ALL. Either way the selection is cleared, since the
     * item may now be hidden.
     */
    internal fun availabilityFilterSelected(filter: ModuleManagementAvailabilityFilter) {
        if (filter == ModuleManagementAvailabilityFilter.ALL) {
            store.updateState {
                it.copy(
                    availabilityFilter = ModuleManagementAvailabilityFilter.ALL,
                )
            }
            store.recomputeDerivedState()
            return
        }
        store.updateState {
            it.copy(
                availabilityFilter = if (it.availabilityFilter == filter) ModuleManagementAvailabilityFilter.ALL else filter,
                selectedItemKey = null,
            )
        }
        store.recomputeDerivedState()
    }

    /**
     * This and the two toggles below each flip one flag and clear the selection, because the
     * selected item may drop out of the filtered list.
     */
    internal fun toggleAddedUpdatedOnly() {
        store.updateState {
            it.copy(addedUpdatedOnly = !it.addedUpdatedOnly, selectedItemKey = null)
        }
        store.recomputeDerivedState()
    }

    internal fun toggleAvailableOnly() {
        store.updateState {
            it.copy(availableOnly = !it.availableOnly, selectedItemKey = null)
        }
        store.recomputeDerivedState()
    }

    internal fun toggleFromExtraRegistriesOnly() {
        store.updateState {
            it.copy(
                fromExtraRegistriesOnly = !it.fromExtraRegistriesOnly,
                selectedItemKey = null,
            )
        }
        store.recomputeDerivedState()
    }

    /**
     * A null language is stored as an empty string. Nothing is written when the stored value is
     * unchanged, or when both the old and the new value count as an all-languages selection.
     */
    private fun persistDownloadLanguageSelection(language: String?) {
        val stored = language ?: ""
        val previous = store.profilePrefs.modules.moduleDownloadLastLanguage
        if (previous == stored) return
        if (
            ModulesProfileContent.isAllLanguagesSelection(previous) &&
            ModulesProfileContent.isAllLanguagesSelection(stored)
        ) {
            return
        }
        val updated = store.profilePrefs.copy(
            modules = store.profilePrefs.modules.copy(moduleDownloadLastLanguage = stored),
        )
        // The in-memory prefs change synchronously, so reads such as
        // resolveDownloadLanguageSelection see the new value before the launched send runs.
        store.profilePrefs = updated
        scope.launch {
            store.commandsChannel.send(ModuleManagementUiCommand.PersistProfilePrefs(updated))
        }
    }

    internal fun persistExpandedModuleKinds(expandedKinds: Set<ModuleKind>) {
        // Sorting by enum name makes the stored list independent of set order: {B, A} and {A, B}
        // both become [A, B] and compare equal to what is stored.
        val nextKinds = expandedKinds.sortedBy { it.name }
        if (store.profilePrefs.modules.moduleDownloadExpandedKinds == nextKinds) return
        val updated = store.profilePrefs.copy(
            modules = store.profilePrefs.modules.copy(moduleDownloadExpandedKinds = nextKinds),
        )
        store.profilePrefs = updated
        scope.launch {
            store.commandsChannel.send(ModuleManagementUiCommand.PersistProfilePrefs(updated))
        }
    }

    internal fun requestClearAllUpdateHighlights() {
        store.updateState { it.copy(clearAllUpdateHighlightsConfirmationVisible = true) }
    }

    internal fun dismissClearAllUpdateHighlights() {
        store.updateState { it.copy(clearAllUpdateHighlightsConfirmationVisible = false) }
    }

    /**
     * Only modules that now show a highlight are acknowledged: an update is available and the
     * update date is not blank, the same test clearUpdateHighlight applies.
     */
    internal fun confirmClearAllUpdateHighlights() {
        scope.launch {
            store.updateState { it.copy(clearAllUpdateHighlightsConfirmationVisible = false) }
            val highlighted = stateFlow.value.downloadableModules
                .filter { it.updateAvailable && it.updateDate.isNotBlank() }
            acknowledgeUpdates(highlighted)
        }
    }

    internal fun clearUpdateHighlight(item: ModuleManagementItem) {
        val module = item.downloadableModule ?: return
        if (!module.updateAvailable || module.updateDate.isBlank()) return
        scope.launch { acknowledgeUpdates(listOf(module)) }
    }

    /**
     * Records each module's update date under its abbreviation; if an abbreviation repeats,
     * associate keeps the last date.
     */
    private suspend fun acknowledgeUpdates(highlighted: List<DownloadableModule>) {
        if (highlighted.isEmpty()) return
        store.updateState { it.copy() }
        dependencies.modulesUpdateAcknowledgeDatesStore.acknowledgeAll(
            highlighted.associate { it.abbreviation to it.updateDate },
        )
        val refreshed = dependencies.moduleRegistryRepository
            .withInstalledModuleState(stateFlow.value.downloadableModules)
        // The direction may have changed during the suspending calls, so the refreshed list is
        // stored only while the screen is still in MODULES.
        if (stateFlow.value.direction == ModuleManagementDirection.MODULES) {
            store.updateState { it.copy(downloadableModules = refreshed) }
        }
        store.recomputeDerivedState()
    }

    internal fun selectItem(itemKey: String) {
        // Old bundle contents are cleared first so they never show under a new selection. Keys not
        // in items, and kinds other than bundles, stop after that step.
        store.updateState { it.copy(selectedItemKey = itemKey, selectedBundleContents = null) }
        val item = stateFlow.value.items.firstOrNull { it.key == itemKey } ?: return
        if (item.kind != ModuleKind.BUNDLE) return
        scope.launch {
            loadSelectedBundleContents(item)
        }
    }

    /**
     * With forItemKey given, the refresh runs only while that item is still selected; with null,
     * it refreshes whatever is selected.
     */
    internal fun refreshSelectedBundleContentsIfNeeded(forItemKey: String? = null) {
        val selectedKey = stateFlow.value.selectedItemKey ?: return
        if (forItemKey != null && selectedKey != forItemKey) return
        val item = stateFlow.value.items.firstOrNull { it.key == selectedKey } ?: return
        if (item.kind != ModuleKind.BUNDLE) return
        scope.launch {
            loadSelectedBundleContents(item)
        }
    }

    private suspend fun loadSelectedBundleContents(item: ModuleManagementItem) {
        val paths = item.downloadableModule?.expectedPaths.orEmpty()
        val inspection = dependencies.bundleExtraFilesQuery.inspect(item.abbreviation, paths)
        // Both maps use keys of the form kind name, a colon, then the lowercased abbreviation,
        // e.g. "BUNDLE:abc" for abbreviation "ABC" of kind BUNDLE.
        val installedByKey = stateFlow.value.installedModules.associateBy {
            "${it.kind.name}:${it.abbreviation.lowercase(Locale.ROOT)}"
        }
        val downloadableByKey = stateFlow.value.downloadableModules.associateBy {
            "${it.kind.name}:${it.abbreviation.lowercase(Locale.ROOT)}"
        }
        val infoHtml = item.downloadableModule?.infoHtml.orEmpty()
        val detail = BundleContentsDetailBuilder.build(
            abbreviation = item.abbreviation,
            infoHtml = infoHtml,
            listingPaths = inspection?.listingPaths.orEmpty(),
            presenceByListingPath = inspection?.presenceByListingPath.orEmpty(),
            moduleDescription = { abbr, kind ->
                val key = "${kind.name}:${abbr.lowercase(Locale.ROOT)}"
                val loc = store.appLocalizationLanguage()
                installedByKey[key]?.descriptionForLanguage(loc)
                    ?: downloadableByKey[key]?.descriptionForLanguage(loc)
                    ?: ""
            },
        )
        // The inspection suspends; if the user picked another item meanwhile, this result is
        // dropped.
        if (stateFlow.value.selectedItemKey != item.key) return
        store.updateState { it.copy(selectedBundleContents = detail) }
    }

    internal fun restartInstalledModulesLoad() {
        updateDeleteLoadJob?.cancel()
        updateDeleteRegistryJob?.cancel()
        updateDeleteRegistryJob = null
        // The jobs are cancelled before this check, so leaving the MODULES direction still stops
        // any running load.
        if (stateFlow.value.direction != ModuleManagementDirection.MODULES) return
        updateDeleteLoadJob = scope.launch {
            val presence = dependencies.moduleCatalogRepository.listInstalledModulePresence()
                .filter { !it.synthetic }
            val cachedByKey = dependencies.installedModulesMetadataCache?.entriesByKey() ?: emptyMap()
            // Fill in language and descriptions from cached module metadata where available.
            val installedModules = presence.map { module ->
                val cached = cachedByKey[module.kind to module.abbreviation.lowercase(Locale.ROOT)]
                if (cached == null) {
                    module
                } else {
                    val common = CommonModuleInfo.fromInfoValues(
                        cached.abbreviation,
                        cached.infoValuesOrFlattened(),
                    )
                    module.copy(
                        language = common.language.ifBlank { cached.language },
                        description = common.description.ifBlank { cached.description },
                        localizedDescriptions = common.localizedDescriptions,
                    )
                }
            }
            val scheduledDeletions = dependencies.modulePendingOperationApplier.listScheduledModuleDeletions()
            val scheduledUpdates = dependencies.modulePendingOperationApplier.listScheduledModuleUpdates()
            // Checked again after the suspending calls, so a load that finishes after the
            // direction changed publishes nothing.
            if (stateFlow.value.direction != ModuleManagementDirection.MODULES) return@launch
            store.updateState {
                it.copy(
                    installedModules = installedModules,
                    scheduledDeletions = scheduledDeletions,
                    scheduledUpdates = scheduledUpdates,
                    updateDeleteModulesLoaded = true,
                )
            }
            store.recomputeDerivedState()
        }
    }

    internal fun restartLanguageModulesLoad(showSpinnerUntilPublished: Boolean = true) {
        languageModulesJob?.cancel()
        val current = stateFlow.value
        if (current.direction != ModuleManagementDirection.MODULES) return
        // While a language choice is pending, no load starts and the previous job stays cancelled.
        if (current.downloadLanguageSelectionPending) return
        val language = current.selectedLanguage
        // The key is built from the language and generation now, before launching, so the load is
        // bound to the state at the time of the call.
        val requestKey = store.languageModulesRequestKey(language, current.languageModulesGeneration)
        if (showSpinnerUntilPublished) {
            store.updateState {
                it.copy(
                    downloadableModules = emptyList(),
                    downloadableModulesLoading = true,
                    selectedItemKey = null,
                    items = emptyList(),
                    groupedItems = emptyMap(),
                )
            }
            store.recomputeDerivedState()
        }
        languageModulesJob = scope.launch {
            // Delegates to the overload that takes the captured language and request key.
            restartLanguageModulesLoad(
                showSpinnerUntilPublished = showSpinnerUntilPublished,
                language = language,
                requestKey = requestKey,
            )
        }
    }

    /**
     * The spinner stops only when the published list belongs to the current request: if the
     * language or generation changed since, the keys differ and loading stays on.
     */
    internal fun finishDownloadableModulesLoadingIfListPublished() {
        val current = stateFlow.value
        if (!current.downloadableModulesLoading) return
        if (current.direction != ModuleManagementDirection.MODULES) return
        if (current.downloadLanguageSelectionPending) return
        val requestKey = store.languageModulesRequestKey(current.selectedLanguage, current.languageModulesGeneration)
        if (current.languageModulesLoadedRequestKey != requestKey) return
        store.updateState { state ->
            store.withStatus(state.copy(downloadableModulesLoading = false))
        }
    }

    /**
     * Returns null when no languages are available or the last saved choice was all languages.
     * Otherwise defaultDownloadLanguage chooses from the available list, given the last language
     * and the app localization language.
     */
    internal fun resolveDownloadLanguageSelection(available: List<String>): String? {
        if (available.isEmpty()) return null
        val lastLanguage = store.profilePrefs.modules.moduleDownloadLastLanguage
        if (ModulesProfileContent.isAllLanguagesSelection(lastLanguage)) return null
        return defaultDownloadLanguage(
            available = available,
            lastLanguage = lastLanguage,
            appLocalizationLanguage = store.appLocalizationLanguage(),
        )
    }

}
