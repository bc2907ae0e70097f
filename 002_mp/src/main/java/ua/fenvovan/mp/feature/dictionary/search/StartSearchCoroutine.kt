/*
 * Runs one page of a dictionary search for the view model and publishes its progress through
 * stateFlow. It first picks the modules to search and shows them, then calls runner.search. Each
 * batch of hits is handed to a callback on the main dispatcher, which stores the resume token and
 * appends the hits. When the page ends, the final state is written. With more set, the page
 * continues an earlier search, so the applied query, accent flag and module list are kept from
 * that search.
 */
package ua.fenvovan.mp.feature.dictionary.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

private suspend fun DictionarySearchViewModel.startSearchCoroutine(
    currentState: DictionarySearchState,
    query: String,
    currentResume: DictionarySearchResume?,
    maxHits: Int,
    more: Boolean,
) {
    try {
        // If the state holds no module options yet, they are loaded here, so the search never
        // starts from an empty list just because the state is unfilled.
        val readableAbbreviations = currentState.availableModules.map { it.abbreviation }
            .ifEmpty { loadReadableModuleOptions().map { it.abbreviation } }
        val modules = DictionarySearchRunner.modulesToSearch(
            preferences = currentState.profilePrefs,
            readableAbbreviations = readableAbbreviations,
            currentModuleAbbreviation = currentState.currentModuleAbbreviation,
            moduleSelectionMode = currentState.moduleSelectionMode,
            excludedAbbreviations = currentState.excludedAbbreviations,
        )
        stateFlow.update { it.copy(modulesBeingSearched = modules) }
        val page = runner.search(
            query = query,
            readableAbbreviations = modules,
            caseSensitive = false,
            wholeWords = false,
            regex = true,
            ignoreAccents = currentState.ignoreAccents,
            resume = currentResume,
            maxHits = maxHits,
            keepAliveNotificationMessage = keepAliveNotificationMessage,
        ) { hits, nextResume ->
            withContext(dispatcherProvider.main) {
                // The token stored here lets a later call with more set continue from the last
                // delivered batch.
                resume = nextResume
                canContinue = nextResume != null
                // Empty batches skip the update, so no new state is emitted.
                if (hits.isNotEmpty()) {
                    stateFlow.update {
                        it.copy(
                            hits = it.hits + hits,
                        )
                    }
                }
            }
        }
        resume = page.resume
        canContinue = page.resume != null
        stateFlow.update {
            it.copy(
                isSearching = false,
                isSearchFinished = true,
                canShowMore = page.resume != null,
                searchProgressFraction = if (page.modulesTotal <= 0) 1f else page.modulesSearched.toFloat() / page.modulesTotal,
                appliedSearchQuery = if (more) it.appliedSearchQuery else query,
                appliedIgnoreAccents = if (more) it.appliedIgnoreAccents else currentState.ignoreAccents,
                appliedModulesBeingSearched = if (more) it.appliedModulesBeingSearched else modules,
                listIsFreshSearchResult = !more,
            )
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so cancelling the coroutine stops it instead of being reported as a failed
        // search.
        throw cancellation
    } catch (_: Exception) {
        // After a failure no further page is offered, and a fresh search keeps its previous
        // listIsFreshSearchResult value.
        canContinue = false
        stateFlow.update {
            it.copy(
                isSearching = false,
                isSearchFinished = true,
                canShowMore = false,
                listIsFreshSearchResult = if (more) false else it.listIsFreshSearchResult,
            )
        }
    }
}
