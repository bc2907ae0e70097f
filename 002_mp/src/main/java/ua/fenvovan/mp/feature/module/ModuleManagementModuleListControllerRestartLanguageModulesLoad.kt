/*
 * Reloads the downloadable module list for one language, or for every language when it is null. It
 * merges cached core registry entries with extra registry entries and publishes the result twice:
 * first as is, then enriched with installed state. Each publish is guarded by the screen direction
 * and by a request key built from the selected language and generation, so results from a stale
 * load are discarded. A failure only clears the loading flag.
 */
package ua.fenvovan.mp.feature.module

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.domain.module.registry.ModuleRegistryListFilter

internal suspend fun ModuleManagementModuleListController.restartLanguageModulesLoad(
    showSpinnerUntilPublished: Boolean,
    language: String?,
    requestKey: String
) {
    // Without the spinner, the loading flag is cleared before any loading starts; with it, this
    // function leaves the flag set, including at the first publish.
    if (!showSpinnerUntilPublished) {
        store.updateState {
            it.copy(
                downloadableModulesLoading = false
            )
        }
    }
    try {
        val coreModules = if (language == null) {
            dependencies.moduleRegistryRepository.loadCachedListedDownloadableModules(
                listFilter = ModuleRegistryListFilter.ALL
            )
        } else {
            dependencies.moduleRegistryRepository.loadCachedDownloadableModulesForLanguage(
                language = language,
                listFilter = ModuleRegistryListFilter.ALL
            )
        }
        // Extra modules are read on the IO dispatcher. A null language keeps every module, and a
        // module with a blank language matches any language: for language "en", modules tagged
        // "EN" and "" are kept and "de" is dropped.
        val extraModules = withContext(dispatcherProvider.io) {
            dependencies.extraModuleRegistryRepository.listDownloadableModules()
        }.filter { module ->
            language == null ||
                module.language.isBlank() ||
                module.language.equals(language, ignoreCase = true)
        }
        val modules = coreModules + extraModules
        // Results are dropped if the user left the list or a newer request has started.
        if (stateFlow.value.direction != ModuleManagementDirection.MODULES) {
            return
        }
        if (store.languageModulesRequestKey(stateFlow.value.selectedLanguage, stateFlow.value.languageModulesGeneration) != requestKey) {
            return
        }
        // The merged list is published before enrichment, and the request key recorded here marks
        // which request filled the list.
        store.updateState {
            it.copy(
                downloadableModules = modules,
                downloadableModulesLoading = showSpinnerUntilPublished,
                languageModulesLoadedRequestKey = requestKey
            )
        }
        store.recomputeDerivedState()
        val enrichedModules = dependencies.moduleRegistryRepository.withInstalledModuleState(modules)
        // The guard is repeated because the direction or the request key can change while
        // enrichment runs.
        if (stateFlow.value.direction != ModuleManagementDirection.MODULES) {
            return
        }
        if (store.languageModulesRequestKey(stateFlow.value.selectedLanguage, stateFlow.value.languageModulesGeneration) != requestKey) {
            return
        }
        store.updateState {
            it.copy(
                downloadableModules = enrichedModules
            )
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends as cancelled; the broad catch below
        // would otherwise swallow it.
        throw exception
    } catch (exception: Throwable) {
        // Other failures clear only the loading flag, and only while the module list is still
        // shown; any modules already published stay.
        if (stateFlow.value.direction == ModuleManagementDirection.MODULES) {
            store.updateState {
                it.copy(
                    downloadableModulesLoading = false
                )
            }
        }
    }
    // This runs after success or after a caught failure, but not after any of the early returns
    // above.
    store.recomputeDerivedState()
}
