/*
 * Runs module registry refreshes and writes their results into the shared state of
 * ModuleManagementStateStore, calling recomputeDerivedState after almost every change.
 * startRegistryRefresh runs at most one refresh job at a time on the store's scope. The job
 * collects the repository's refresh flow, and each Available result is handled in one of three
 * ways: it is held back as pendingModuleRegistry, its language codes are published, or only the
 * shown version is updated. A forced refresh marks an explicit refresh as in progress and stores
 * its result as pending, and applyPendingModuleRegistry later swaps a held registry into the list.
 * handlePageTransition compares the current page with the one recorded on its previous call.
 */
package ua.fenvovan.mp.feature.module

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.di.ModuleManagementDependencies
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryRefresh

internal class ModuleManagementRegistryController(
    private val store: ModuleManagementStateStore,
    private val viewModel: ModuleManagementViewModel,
    private val dependencies: ModuleManagementDependencies,
    private val dispatcherProvider: DispatcherProvider,
) {
    private val scope = store.scope
    private val stateFlow = store.stateFlow
    /**
     * Holds the one live refresh job. startRegistryRefresh cancels the old job before storing a
     * new one, and the finally block compares this field with its own job to decide whether it may
     * reset the progress flags.
     */
    private var registryRefreshJob: Job? = null
    /**
     * Stays null until the first handlePageTransition call, so that first call only records the
     * page and never clears any offer.
     */
    private var previousManagementPage: ModuleManagementPage? = null

    /**
     * This is a getter, so the view model is read on every access rather than once at
     * construction.
     */
    private val moduleList: ModuleManagementModuleListController
        get() = viewModel.moduleList

    private val operationRunner: ModuleManagementOperationRunner
        get() = viewModel.operationRunner

    /**
     * Setting the field to null lets the cancelled job's finally block pass its
     * `registryRefreshJob == null` check and clear the refreshing flags itself.
     */
    internal fun cancelRefresh() {
        registryRefreshJob?.cancel()
        registryRefreshJob = null
    }

    /**
     * Only the dialog flag changes. The error text stored in moduleRegistryExplicitRefreshError is
     * left as it is.
     */
    internal fun showRefreshError() {
        store.updateState {
            it.copy(
                moduleRegistryExplicitRefreshErrorDialogVisible = true,
            )
        }
    }

    internal fun dismissRefreshError() {
        store.updateState {
            it.copy(
                moduleRegistryExplicitRefreshErrorDialogVisible = false,
            )
        }
    }

    /**
     * Setting forceNextModuleRegistryRefresh keeps the request alive even if the job started below
     * is cancelled before its first update, because ensureRegistryUpToDateCheck later reads the
     * flag. The session id is bumped on every forced refresh.
     */
    internal fun forceRegistryRefresh() {
        store.updateState {
            it.copy(
                pendingModuleRegistry = null,
                moduleRegistryStaleRefreshAvailable = false,
                forceNextModuleRegistryRefresh = true,
                moduleRegistrySessionId = it.moduleRegistrySessionId + 1,
                moduleRegistryExplicitRefreshInProgress = true,
                moduleRegistryExplicitRefreshError = null,
                moduleRegistryExplicitRefreshErrorDialogVisible = false,
            )
        }
        store.recomputeDerivedState()
        startRegistryRefresh(force = true)
        // The extra registries are refreshed in a separate coroutine that registryRefreshJob does
        // not track, so cancelRefresh does not stop it.
        scope.launch {
            // Any failure of the extra-registry refresh is dropped, and the language module reload
            // below still runs.
            runCatching {
                withContext(dispatcherProvider.io) {
                    dependencies.extraModuleRegistryRepository.refreshAllRegistries()
                }
            }
            if (stateFlow.value.direction == ModuleManagementDirection.MODULES) {
                moduleList.restartLanguageModulesLoad(false)
            }
        }
    }

    internal fun applyPendingModuleRegistry() {
        // Without a held registry this does nothing. The held value is read before the update
        // below clears it.
        val pendingRegistry = stateFlow.value.pendingModuleRegistry ?: return
        store.updateState {
            // The module list is emptied and marked loading straight away, before the suspending
            // cache load, so the old registry's modules are not shown against the new version.
            it.copy(
                downloadableModules = emptyList(),
                downloadableModulesLoading = true,
                languageModulesGeneration = it.languageModulesGeneration + 1,
                pendingModuleRegistry = null,
                moduleRegistryError = null,
                moduleRegistryExplicitRefreshError = null,
                moduleRegistryExplicitRefreshErrorDialogVisible = false,
                activeOperations = operationRunner.runningOperations(it),
            )
        }
        store.recomputeDerivedState()
        scope.launch {
            val resolvedRegistry = loadModuleRegistryFromCache(dependencies, pendingRegistry)
            val cachedLanguages = dependencies.moduleRegistryRepository.loadCachedModuleRegistryLanguages()
            // The page may change while the loads above suspend. In that case nothing is
            // published, and downloadableModulesLoading stays true from the earlier update.
            if (stateFlow.value.direction != ModuleManagementDirection.MODULES) {
                return@launch
            }
            store.updateState {
                it.copy(
                    downloadableLanguageCodes = cachedLanguages.orEmpty(),
                    displayedModuleRegistryVersion = resolvedRegistry.version,
                )
            }
            store.recomputeDerivedState()
            moduleList.restartLanguageModulesLoad()
        }
    }

    internal fun ensureRegistryUpToDateCheck() {
        // A job that has finished or been cancelled is no longer active, so each call after that
        // starts a new check.
        if (registryRefreshJob?.isActive == true) {
            return
        }
        startRegistryRefresh(force = stateFlow.value.forceNextModuleRegistryRefresh)
    }

    internal fun handlePageTransition() {
        val currentState = stateFlow.value
        val currentManagementPage = currentState.direction.toModuleManagementPage()
        val previousPage = previousManagementPage
        // A transition counts only when a previous page is known and differs from the current one.
        // Whether the clearing lambda runs is left to syncRegistryRefreshOfferForPageTransition.
        if (previousPage != null && previousPage != currentManagementPage) {
            syncRegistryRefreshOfferForPageTransition(previousPage, currentManagementPage) {
                store.updateState {
                    it.copy(
                        moduleRegistryStaleRefreshAvailable = false,
                        moduleRegistryExplicitRefreshError = null,
                        moduleRegistryExplicitRefreshErrorDialogVisible = false,
                    )
                }
                store.recomputeDerivedState()
            }
        }
        // The page is recorded on every call, including the first call and calls with no change.
        previousManagementPage = currentManagementPage
    }

    private fun publishDownloadableLanguages(
        languageCodes: List<String>,
        displayedVersion: Long?,
        staleRefreshAvailable: Boolean,
        clearDownloadableModules: Boolean = false,
    ) {
        // The pending flag and the selected language are both read before the update. When a
        // selection is pending, it is resolved against the new codes, and the pending flag is then
        // always cleared.
        val pendingSelection = stateFlow.value.downloadLanguageSelectionPending
        val resolvedLanguage = if (pendingSelection) {
            moduleList.resolveDownloadLanguageSelection(languageCodes)
        } else {
            stateFlow.value.selectedLanguage
        }
        // For example, with clearDownloadableModules = false and no pending selection, only the
        // codes, version and stale offer change. The current modules stay visible while the reload
        // started below runs.
        store.updateState {
            it.copy(
                downloadableLanguageCodes = languageCodes,
                downloadableModules = if (clearDownloadableModules) {
                    emptyList()
                } else {
                    it.downloadableModules
                },
                languageModulesGeneration = if (clearDownloadableModules) {
                    it.languageModulesGeneration + 1
                } else {
                    it.languageModulesGeneration
                },
                downloadableModulesLoading = true,
                displayedModuleRegistryVersion = displayedVersion,
                moduleRegistryStaleRefreshAvailable = staleRefreshAvailable,
                selectedLanguage = if (pendingSelection) resolvedLanguage else it.selectedLanguage,
                downloadLanguageSelectionPending = false,
            )
        }
        store.recomputeDerivedState()
        moduleList.restartLanguageModulesLoad()
    }

    /**
     * The old job is cancelled first. Its finally block then sees the new job in the field and
     * leaves the shared flags alone.
     */
    private fun startRegistryRefresh(force: Boolean) {
        registryRefreshJob?.cancel()
        registryRefreshJob = scope.launch {
            val initialState = stateFlow.value
            // A stored force request is honoured even when the caller passes false, and the update
            // below clears that request so it is used only once.
            val forcedRefresh = force || initialState.forceNextModuleRegistryRefresh
            store.updateState {
                it.copy(
                    pendingModuleRegistry = if (forcedRefresh) {
                        null
                    } else {
                        it.pendingModuleRegistry
                    },
                    moduleRegistryStaleRefreshAvailable = false,
                    forceNextModuleRegistryRefresh = false,
                    moduleRegistryRefreshFraction = null,
                    moduleRegistryError = null,
                    moduleRegistryExplicitRefreshInProgress = if (forcedRefresh) {
                        true
                    } else {
                        it.moduleRegistryExplicitRefreshInProgress
                    },
                    moduleRegistryExplicitRefreshError = if (forcedRefresh) {
                        null
                    } else {
                        it.moduleRegistryExplicitRefreshError
                    },
                    moduleRegistryExplicitRefreshErrorDialogVisible = if (forcedRefresh) {
                        false
                    } else {
                        it.moduleRegistryExplicitRefreshErrorDialogVisible
                    },
                )
            }
            // The version shown at start is captured before anything is reset. Later it stands in
            // when the repository has no cached version.
            val baselineVersion = initialState.displayedModuleRegistryVersion
            try {
                val hasMemoryCacheAtEntryPoint = dependencies.moduleRegistryRepository.hasCachedModuleRegistry()

                // With no registry cached in memory, everything shown is wiped, and the list is
                // not marked loading because nothing can load until the download finishes.
                if (!hasMemoryCacheAtEntryPoint) {
                    store.updateState {
                        it.copy(
                            downloadableModules = emptyList(),
                            downloadableLanguageCodes = emptyList(),
                            displayedModuleRegistryVersion = null,
                            downloadableModulesLoading = false,
                            moduleRegistryRefreshing = true,
                        )
                    }
                    store.recomputeDerivedState()
                } else {
                    store.updateState {
                        it.copy(
                            moduleRegistryRefreshing = true,
                        )
                    }
                    val memoryCachedVersion = dependencies.moduleRegistryRepository.loadCachedModuleRegistryVersion()
                        ?: baselineVersion
                    // Cached languages are published only when none are shown yet and some version
                    // is known. The stale-refresh offer is made unless this is a forced run.
                    if (stateFlow.value.downloadableLanguageCodes.isEmpty() && memoryCachedVersion != null) {
                        val codes = dependencies.moduleRegistryRepository.loadCachedModuleRegistryLanguages()
                        publishDownloadableLanguages(
                            languageCodes = codes.orEmpty(),
                            displayedVersion = memoryCachedVersion,
                            staleRefreshAvailable = !forcedRefresh,
                        )
                    } else {
                        store.recomputeDerivedState()
                    }
                }

                // The cached version is read again at this level because the value above exists
                // only inside the else branch.
                val memoryCachedVersion = if (hasMemoryCacheAtEntryPoint) {
                    dependencies.moduleRegistryRepository.loadCachedModuleRegistryVersion()
                } else {
                    null
                }
                // This is null only when nothing was cached at entry and no version was shown, and
                // in that case no update can count as pending.
                val resolvedCachedVersion = memoryCachedVersion ?: baselineVersion
                dependencies.moduleRegistryRepository.refreshModuleRegistry(forcedRefresh, false).collect { refresh ->
                    when (refresh) {
                        is ModuleRegistryRefresh.Downloading -> {
                            store.updateState {
                                it.copy(
                                    moduleRegistryRefreshing = true,
                                    moduleRegistryRefreshFraction = refresh.fraction,
                                )
                            }
                            store.recomputeDerivedState()
                        }
                        is ModuleRegistryRefresh.Available -> {
                            store.updateState {
                                it.copy(
                                    moduleRegistryRefreshing = false,
                                    moduleRegistryRefreshFraction = null,
                                )
                            }
                            // A newer registry than the one shown is held back until the user applies it.
                            val registryUpdatePending = !forcedRefresh &&
                                refresh.registryUpdated &&
                                resolvedCachedVersion != null &&
                                refresh.moduleRegistry.version > resolvedCachedVersion
                            // A forced result is never applied directly. It waits in
                            // pendingModuleRegistry until applyPendingModuleRegistry is called.
                            if (forcedRefresh) {
                                store.updateState {
                                    it.copy(
                                        pendingModuleRegistry = refresh.moduleRegistry,
                                        moduleRegistryExplicitRefreshInProgress = false,
                                        moduleRegistryExplicitRefreshError = null,
                                        moduleRegistryExplicitRefreshErrorDialogVisible = false,
                                    )
                                }
                                store.recomputeDerivedState()
                            } else if (!hasMemoryCacheAtEntryPoint) {
                                val resolvedRegistry = loadModuleRegistryFromCache(dependencies, refresh.moduleRegistry)
                                val codes = dependencies.moduleRegistryRepository.loadCachedModuleRegistryLanguages()
                                publishDownloadableLanguages(
                                    languageCodes = codes.orEmpty(),
                                    displayedVersion = resolvedRegistry.version,
                                    staleRefreshAvailable = !registryUpdatePending,
                                    clearDownloadableModules = true,
                                )
                            } else if (registryUpdatePending) {
                                store.updateState {
                                    it.copy(
                                        pendingModuleRegistry = refresh.moduleRegistry,
                                        moduleRegistryStaleRefreshAvailable = false,
                                    )
                                }
                                store.recomputeDerivedState()
                            } else if (refresh.registryUpdated || stateFlow.value.downloadableLanguageCodes.isEmpty()) {
                                val codes = dependencies.moduleRegistryRepository.loadCachedModuleRegistryLanguages()
                                publishDownloadableLanguages(
                                    languageCodes = codes.orEmpty(),
                                    displayedVersion = refresh.moduleRegistry.version,
                                    staleRefreshAvailable = !registryUpdatePending,
                                    clearDownloadableModules = refresh.registryUpdated,
                                )
                            } else {
                                // When nothing changed and languages are already shown, only the
                                // version and the loading flag are updated, and no reload is
                                // started.
                                store.updateState {
                                    it.copy(
                                        displayedModuleRegistryVersion = refresh.moduleRegistry.version,
                                        moduleRegistryStaleRefreshAvailable = !registryUpdatePending,
                                        downloadableModulesLoading = true,
                                    )
                                }
                                store.recomputeDerivedState()
                            }
                        }
                    }
                }
            } catch (error: Throwable) {
                // Rethrowing keeps the coroutine cancelled. Without it, a job replaced or stopped
                // by cancelRefresh would record a cancellation as a registry error.
                if (error is CancellationException) {
                    throw error
                }
                val message = error.message ?: "Unknown error"
                // A forced failure stores its message with the dialog hidden, and showRefreshError
                // has to be called to display it.
                if (forcedRefresh) {
                    store.updateState {
                        it.copy(
                            moduleRegistryExplicitRefreshInProgress = false,
                            moduleRegistryExplicitRefreshError = message,
                            moduleRegistryExplicitRefreshErrorDialogVisible = false,
                        )
                    }
                    store.recomputeDerivedState()
                } else if (stateFlow.value.downloadableModules.isEmpty()) {
                    store.updateState {
                        it.copy(
                            moduleRegistryError = message,
                        )
                    }
                    store.recomputeDerivedState()
                }
            } finally {
                // Runs on success, error and cancellation alike. A job that a newer one has
                // replaced leaves the progress flags to that newer job. The explicit-refresh flag
                // is touched only by forced runs.
                val currentJob = coroutineContext[Job]
                // The field is null after cancelRefresh and points to this job while it is
                // current, and in both cases the flags are reset. When a newer job has replaced
                // this one, the reset is skipped.
                if (registryRefreshJob == null || registryRefreshJob === currentJob) {
                    store.updateState {
                        it.copy(
                            moduleRegistryRefreshing = false,
                            moduleRegistryRefreshFraction = null,
                            moduleRegistryExplicitRefreshInProgress = if (forcedRefresh) {
                                false
                            } else {
                                it.moduleRegistryExplicitRefreshInProgress
                            },
                        )
                    }
                    store.recomputeDerivedState()
                }
            }
        }
    }
}
