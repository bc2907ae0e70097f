/*
 * Runs a commentary search, either fresh or continuing from a saved resume point, and folds the
 * result into the view-model state. It picks and publishes the modules to search, then lets the
 * runner stream batches through runSearchBatch before recording the final resume point, progress
 * and applied filters. Errors other than cancellation end loading without being rethrown.
 */
package ua.fenvovan.mp.feature.commentary.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun CommentarySearchViewModel.runStartSearch(
    currentState: CommentarySearchState,
    query: String,
    currentResume: CommentarySearchResume?,
    maxHits: Int,
    more: Boolean,
) {
    try {
        // Installed modules are loaded only when the state holds none yet; only their
        // abbreviations go on.
        val installedModuleAbbreviations = currentState.availableModules
            .ifEmpty { loadInstalledModuleOptions() }
            .map { module -> module.abbreviation }
        val modulesToSearch = CommentarySearchRunner.modulesToSearch(
            profilePrefs = currentState.profilePrefs,
            installedAbbreviations = installedModuleAbbreviations,
            currentModuleAbbreviation = currentState.currentModuleAbbreviation,
            mode = currentState.moduleSelectionMode,
            excludedAbbreviations = currentState.excludedAbbreviations,
        )
        // Published before searching starts, so state names the modules while batches are still
        // arriving.
        stateFlow.update {
            it.copy(
                modulesBeingSearched = modulesToSearch,
            )
        }
        // Each batch callback updates resume and hits as it arrives; outcome.resume is null once
        // nothing is left to continue.
        val outcome = runner.search(
            query = query,
            moduleAbbreviations = modulesToSearch,
            ignoreAccents = currentState.ignoreAccents,
            bibleModuleAbbreviation = bibleModuleAbbreviation,
            resume = currentResume,
            maxHits = maxHits,
            keepAliveNotificationMessage = keepAliveNotificationMessage,
        )
        runSearchBatch(outcome.hits, outcome.resume)
        resume = outcome.resume
        canContinue = outcome.resume != null
        stateFlow.update {
            it.copy(
                searchInProgress = false,
                hasCompletedSearch = true,
                canLoadMore = outcome.resume != null,
                progress = if (outcome.modulesTotal > 0) {
                    // For example, 3 of 4 modules searched gives 0.75; with no modules, 1 is used
                    // instead of dividing by zero.
                    outcome.modulesSearched.toFloat() / outcome.modulesTotal.toFloat()
                } else {
                    1f
                },
                appliedSearchQuery = if (more) it.appliedSearchQuery else query,
                appliedIgnoreAccents = if (more) {
                    it.appliedIgnoreAccents
                } else {
                    currentState.ignoreAccents
                },
                appliedModulesBeingSearched = if (more) {
                    it.appliedModulesBeingSearched
                } else {
                    modulesToSearch
                },
                listIsFreshSearchResult = !more,
            )
        }
    } catch (cancellationException: CancellationException) {
        // Rethrown so the coroutine stops rather than being handled as a failed search.
        throw cancellationException
    } catch (exception: Exception) {
        // A failed continuation also clears listIsFreshSearchResult; a failed fresh search keeps
        // it.
        canContinue = false
        stateFlow.update {
            it.copy(
                searchInProgress = false,
                hasCompletedSearch = true,
                canLoadMore = false,
                listIsFreshSearchResult = if (more) false else it.listIsFreshSearchResult,
            )
        }
    }
}
