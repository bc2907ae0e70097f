/*
 * Runs one page of a dictionary search and folds it into the view model's state flow. It resolves
 * and publishes the modules to search, then asks the runner for up to maxHits hits from the given
 * resume point. A first page replaces the hits and applied settings, while a page with more set
 * appends hits and keeps the earlier applied values.
 */
package ua.fenvovan.mp.feature.dictionary.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun DictionarySearchViewModel.runSearch(
    currentState: DictionarySearchState,
    query: String,
    currentResume: DictionarySearchResume?,
    maxHits: Int,
    more: Boolean,
) {
    try {
        // Falls back to all readable modules when the state lists none.
        val modules = DictionarySearchRunner.modulesToSearch(
            profilePrefs = currentState.profilePrefs,
            installedAbbreviations = currentState.availableModules.ifEmpty { loadReadableModuleOptions() }.map { it.abbreviation },
            currentModuleAbbreviation = currentState.currentModuleAbbreviation,
            mode = currentState.moduleSelectionMode,
            excludedAbbreviations = currentState.excludedAbbreviations
        )
        stateFlow.update {
            it.copy(
                modulesBeingSearched = modules,
            )
        }
        val page = runner.search(
            query = query,
            moduleAbbreviations = modules,
            topicsOnly = currentState.topicsOnly,
            fromBeginning = currentState.fromBeginning,
            showArticles = currentState.showArticles,
            ignoreAccents = currentState.ignoreAccents,
            resume = currentResume,
            maxHits = maxHits,
            keepAliveNotificationMessage = keepAliveNotificationMessage
        )
        // Kept on the view model so the next call can pass it back as currentResume; a null token
        // turns canLoadMore off.
        resume = page.resume
        stateFlow.update {
            // Progress is the share of modules searched, e.g. 3 of 4 gives 0.75; with no modules
            // it reports 1 rather than dividing by zero.
            it.copy(
                appliedSearchQuery = if (more) it.appliedSearchQuery else query,
                appliedIgnoreAccents = if (more) it.appliedIgnoreAccents else currentState.ignoreAccents,
                appliedModulesBeingSearched = if (more) it.appliedModulesBeingSearched else modules,
                searchInProgress = false,
                hasCompletedSearch = true,
                progress = if (page.modulesTotal > 0) page.modulesSearched.toFloat() / page.modulesTotal else 1f,
                listIsFreshSearchResult = !more,
                hits = if (more) it.hits + page.hits else page.hits,
                canLoadMore = page.resume != null
            )
        }
    } catch (error: CancellationException) {
        // Rethrown so the catch-all below does not swallow coroutine cancellation.
        throw error
    } catch (_: Exception) {
        stateFlow.update {
            // A failed follow-up page clears the fresh-result flag, while a failed first page
            // leaves it unchanged.
            it.copy(
                searchInProgress = false,
                hasCompletedSearch = true,
                canLoadMore = false,
                listIsFreshSearchResult = if (more) false else it.listIsFreshSearchResult
            )
        }
    }
}
