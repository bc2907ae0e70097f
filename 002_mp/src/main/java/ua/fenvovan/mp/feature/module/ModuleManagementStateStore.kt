/*
 * Holds the module management screen state in a StateFlow and keeps its derived fields up to date.
 * Status fields are recomputed immediately. The item list is rebuilt in the background through a
 * conflated request channel. Callers change state with updateState and then call
 * recomputeDerivedState, which applies the status and queues a list rebuild; startListWorker must
 * already be running for queued rebuilds to be consumed. The worker builds the list on the default
 * dispatcher and publishes it by compare-and-set against the snapshot it started from.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.module.ModuleFileSizeFormatter
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs

class ModuleManagementStateStore(
    private val dependencies: ModuleManagementDependencies,
    private val dispatcherProvider: DispatcherProvider,
) {
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others, and the main
     * dispatcher keeps the worker loop and its publishing on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcherProvider.main)
    internal val stateFlow = MutableStateFlow(ModuleManagementState())
    internal val commandsChannel = Channel<ModuleManagementUiCommand>(Channel.BUFFERED)
    /**
     * Conflated, so any number of requests made while a rebuild runs collapse into one extra
     * rebuild afterwards.
     */
    private val listStateRequests = Channel<Unit>(Channel.CONFLATED)

    internal var profilePrefs: ProfilePrefs = ProfilePrefs.DEFAULT

    /**
     * Gives this function its own JVM name so it does not clash with the setter generated for the
     * var profilePrefs.
     */
    @JvmName("setProfilePrefsPlain")
    internal fun setProfilePrefs(value: ProfilePrefs) {
        profilePrefs = value
    }

    /**
     * The loop runs until the channel is closed or the scope is cancelled. The callback runs after
     * every publish attempt, including one that gave up after its retries.
     */
    internal fun startListWorker(onListPublished: () -> Unit) {
        scope.launch {
            for (unused in listStateRequests) {
                publishListState()
                onListPublished()
            }
        }
    }

    /**
     * This is read again on every publish attempt, so a language change that arrives during a
     * rebuild is used on the retry.
     */
    internal fun appLocalizationLanguage(): String =
        profilePrefs.appLocalizationLanguage(dependencies.systemLocaleProvider.systemLanguageCode())

    internal fun updateState(transform: (ModuleManagementState) -> ModuleManagementState) {
        stateFlow.update { transform(it) }
    }

    /**
     * Status is applied atomically right away, while the list is only queued. trySend on the
     * conflated channel does not suspend.
     */
    internal fun recomputeDerivedState() {
        updateState(::withStatus)
        listStateRequests.trySend(Unit)
    }

    // The list is computed off the main dispatcher; if the state changed meanwhile, it is recomputed
    // from the fresh snapshot a limited number of times.
    private suspend fun publishListState() {
        var snapshot = stateFlow.value
        // Example: if the state changes during each of the three computations, all three
        // compare-and-set calls fail and the loop ends without publishing.
        repeat(LIST_STATE_PUBLISH_ATTEMPTS) {
            val localizationLanguage = appLocalizationLanguage()
            val listState = withContext(dispatcherProvider.default) {
                snapshot.computeListState(localizationLanguage)
            }
            // StateFlow compares by equals, so a concurrent update that produced an equal
            // data-class value still counts as a match.
            if (stateFlow.compareAndSet(snapshot, listState.applyTo(snapshot))) {
                return
            }
            snapshot = stateFlow.value
        }
        // Re-queues when the newer state still asks for a rebuild, so the latest snapshot
        // eventually gets a list.
        if (stateFlow.value.listRebuildPending) {
            listStateRequests.trySend(Unit)
        }
    }

    /**
     * canRestart is read on every call, so changes in whether a restart is possible show up on the
     * next status recompute.
     */
    internal fun withStatus(state: ModuleManagementState): ModuleManagementState {
        return state.computeStatusState(dependencies.appRestarter.canRestart).applyTo(state)
    }

    /**
     * Example: language "de" with generation 4 gives "de:4", and a null language gives "*:4".
     */
    internal fun languageModulesRequestKey(
        language: String?,
        generation: Int,
    ): String = "${language ?: ALL_LANGUAGES_REQUEST_KEY}:$generation"

    private fun ModuleManagementState.computeStatusState(canRestart: Boolean): StatusState {
        // The key is null off the MODULES direction or while language selection is pending. In
        // that case languageModulesPending depends only on the selection flag.
        val languageModulesRequestKey = languageModulesRequestKey(
            language = selectedLanguage,
            generation = languageModulesGeneration,
        ).takeIf { direction == ModuleManagementDirection.MODULES && !downloadLanguageSelectionPending }
        val registryLoadingMode = if (direction != ModuleManagementDirection.MODULES) {
            null
        } else {
            // The order of the branches decides the mode. Cache or downloadable loading wins over
            // a network refresh. An empty language list with no ready registry and no error is
            // also treated as cache loading.
            when {
                cachedModuleRegistryLoading || downloadableModulesLoading ->
                    ModuleManagementRegistryLoadingMode.CACHED_MODULE_REGISTRY
                !moduleRegistryReady && moduleRegistryRefreshing ->
                    ModuleManagementRegistryLoadingMode.NETWORK_DOWNLOAD
                downloadableLanguageCodes.isEmpty() && !moduleRegistryReady && moduleRegistryError == null ->
                    ModuleManagementRegistryLoadingMode.CACHED_MODULE_REGISTRY
                else -> null
            }
        }
        // Example: if the loaded key is "de:3" and the current key is "de:4", language modules are
        // pending until the loader records "de:4".
        return StatusState(
            languageModulesPending = direction == ModuleManagementDirection.MODULES &&
                (downloadLanguageSelectionPending ||
                    languageModulesRequestKey != null && languageModulesRequestKey != languageModulesLoadedRequestKey),
            updateDeleteModulesPending = false,
            registryLoadingMode = registryLoadingMode,
            loading = registryLoadingMode != null,
            restartAvailable = canRestart && (restartPending || pendingRestartOperations),
            errorMessage = moduleRegistryError.takeIf { direction == ModuleManagementDirection.MODULES },
            registryRefreshControl = direction.toModuleManagementPage().registryRefreshControl(
                explicitRefreshInProgress = moduleRegistryExplicitRefreshInProgress,
                explicitRefreshError = moduleRegistryExplicitRefreshError,
                pendingModuleRegistry = pendingModuleRegistry,
            ),
        )
    }

    private fun ModuleManagementState.computeListState(localizationLanguage: String): ListState {
        // Installed modules are always marked as locally present, with no update, no download and
        // blank date and article-language fields.
        val installedItems = installedModules.map { module ->
            ModuleManagementItem(
                kind = module.kind,
                abbreviation = module.abbreviation,
                language = module.language,
                articleLanguage = "",
                description = module.descriptionForLanguage(localizationLanguage),
                updateDate = "",
                sizeText = ModuleFileSizeFormatter.format(module.sizeBytes),
                locallyPresent = true,
                updateAvailable = false,
                downloadable = false,
                downloadableModule = null,
            )
        }
        // Only kinds offered in module management are kept, and then only modules with candidate
        // URLs, so every kept item has downloadable set to true.
        val downloadItems = downloadableModules
            .filter { it.kind.isOfferedInModuleManagement }
            .map { module ->
                ModuleManagementItem(
                    kind = module.kind,
                    abbreviation = module.abbreviation,
                    language = module.language,
                    articleLanguage = module.articleLanguage,
                    description = module.descriptionForLanguage(localizationLanguage),
                    updateDate = module.updateDate,
                    sizeText = if (module.locallyPresent) {
                        ModuleFileSizeFormatter.format(module.installedSizeBytes)
                    } else {
                        // When the formatted byte size is blank, the size text supplied by the
                        // module is used instead.
                        ModuleFileSizeFormatter.format(module.sizeBytes).ifBlank { module.sizeText }
                    },
                    locallyPresent = module.locallyPresent,
                    updateAvailable = module.updateAvailable,
                    downloadable = module.candidateUrls.isNotEmpty(),
                    downloadableModule = module,
                    hidden = module.hidden,
                    wordFormsProvider = module.wordFormsProvider,
                    wordFormsRecommended = module.wordFormsProvider &&
                        !module.locallyPresent &&
                        languagesNeedingWordForms.contains(module.language.lowercase()),
                    isExtra = module.isExtra,
                )
            }
            .filter { it.downloadableModule?.candidateUrls?.isNotEmpty() == true }
        // Scheduled deletions and updates are matched to items by installed-module key inside the
        // shared builder.
        val scheduledDeletionKeys = scheduledDeletions.map { it.installedModuleKey }.toSet()
        val scheduledUpdateKeys = scheduledUpdates.map { it.installedModuleKey }.toSet()
        val items = when (direction) {
            ModuleManagementDirection.MODULES ->
                buildModulesItems(downloadItems, installedItems, scheduledDeletionKeys, scheduledUpdateKeys)
            ModuleManagementDirection.COMPOSITE_BIBLE,
            ModuleManagementDirection.EXTRA_REGISTRIES,
            null -> emptyList()
        }
        // MODULES takes its languages from the registry, so languages can be offered even when
        // they have no items. Other directions use the trimmed, non-blank item languages.
        val languageCodes = when (direction) {
            ModuleManagementDirection.MODULES -> downloadableLanguageCodes
            else -> items.map { it.language.trim() }.filter { !it.isBlank() }
        }
        // Duplicates are dropped case-insensitively, keeping the first spelling: for example, "EN"
        // then "en" keeps "EN".
        val languages = languageCodes
            .distinctBy { it.lowercase() }
            .sortedWith(String.CASE_INSENSITIVE_ORDER)
        // While a language selection is pending, nothing is shown, but the full item list is still
        // published. Otherwise an item must pass all five filters to be visible.
        val visibleItems = if (direction == ModuleManagementDirection.MODULES && downloadLanguageSelectionPending) {
            emptyList()
        } else {
            items.filter { item ->
                item.matchesLanguageFilter(selectedLanguage) &&
                    item.matchesAvailabilityFilter(availabilityFilter) &&
                    item.matchesAddedUpdatedOnlyFilter(addedUpdatedOnly) &&
                    item.matchesAvailableOnlyFilter(availableOnly) &&
                    item.matchesFromExtraRegistriesOnlyFilter(fromExtraRegistriesOnly)
            }
        }
        // items holds the unfiltered list, while groupedItems holds only the visible items,
        // grouped by kind.
        return ListState(
            items = items,
            groupedItems = groupedModuleManagementItems(visibleItems),
            languages = languages,
        )
    }

    private fun buildModulesItems(
        downloadItems: List<ModuleManagementItem>,
        installedItems: List<ModuleManagementItem>,
        scheduledDeletionKeys: Set<String>,
        scheduledUpdateKeys: Set<String>,
    ): List<ModuleManagementItem> = buildModuleManagementModulesItems(
        downloadItems,
        installedItems,
        scheduledDeletionKeys,
        scheduledUpdateKeys,
    )

    /**
     * Status fields computed in one pass and written into the state together with a single copy.
     */
    private data class StatusState(
        val languageModulesPending: Boolean,
        val updateDeleteModulesPending: Boolean,
        val registryLoadingMode: ModuleManagementRegistryLoadingMode?,
        val loading: Boolean,
        val restartAvailable: Boolean,
        val errorMessage: String?,
        val registryRefreshControl: ModuleManagementRegistryRefreshControl,
    ) {
        fun applyTo(state: ModuleManagementState): ModuleManagementState = state.copy(
            restartAvailable = restartAvailable,
            registryRefreshControl = registryRefreshControl,
            languageModulesPending = languageModulesPending,
            updateDeleteModulesPending = updateDeleteModulesPending,
            registryLoadingMode = registryLoadingMode,
            loading = loading,
            errorMessage = errorMessage,
        )
    }

    /**
     * The built list, its kind grouping and the language options, written into the state in one
     * copy.
     */
    private data class ListState(
        val items: List<ModuleManagementItem>,
        val groupedItems: Map<ModuleKind, List<ModuleManagementItem>>,
        val languages: List<String>,
    ) {
        // Publishing a list also clears the pending rebuild flag.
        fun applyTo(state: ModuleManagementState): ModuleManagementState = state.copy(
            listRebuildPending = false,
            items = items,
            groupedItems = groupedItems,
            languages = languages,
        )
    }

    /**
     * Key used for the all-languages request, and the number of compare-and-set tries per rebuild.
     */
    private companion object {
        const val ALL_LANGUAGES_REQUEST_KEY = "*"
        const val LIST_STATE_PUBLISH_ATTEMPTS = 3
    }
}
