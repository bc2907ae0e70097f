/*
 * Runs one page of a topic search over modules chosen from the snapshot's settings and publishes
 * the grouped hits into the state flow. The resume token and accumulated flat hits live on the
 * view model, so a call with extending true appends the next page instead of replacing the list.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun DictionaryTopicLookupViewModel.startSearchPass(
    snapshot: DictionaryTopicLookupState,
    query: String,
    head: DictionaryTopicLookupResume?,
    pageLimit: Int,
    extending: Boolean,
) {
    try {
        // Falls back to loading readable modules when the snapshot lists none yet.
        val installed = snapshot.availableModules.map { it.abbreviation }.ifEmpty {
            loadReadableModuleOptions().map { it.abbreviation }
        }
        val modules = DictionaryTopicLookupRunner.modulesToSearch(
            profilePrefs = snapshot.profilePrefs,
            readableAbbreviations = installed,
            currentModuleAbbreviation = snapshot.currentModuleAbbreviation,
            mode = snapshot.moduleSelectionMode,
            excludedAbbreviations = snapshot.excludedAbbreviations,
        )
        // Published before searching, so observers see the module list while the runner works.
        stateFlow.update { it.copy(modulesBeingSearched = modules) }
        val hits = runner.search(
            query = query,
            moduleAbbreviations = modules,
            fromBeginning = snapshot.fromBeginning,
            resume = head,
            maxHits = pageLimit,
            keepAliveNotificationMessage = keepAliveNotificationMessage,
        )
        resume = hits.resume
        flatHits = if (extending) flatHits + hits.hits else hits.hits
        // Progress is the share of modules searched, e.g. 3 of 4 gives 0.75; a total of zero or
        // less counts as 1f, avoiding division by zero.
        stateFlow.update { st ->
            val searchedState = st.copy(
                searchInProgress = false,
                hasCompletedSearch = true,
                canLoadMore = hits.resume != null,
                progress =
                    if (hits.modulesTotal <= 0) 1f
                    else hits.modulesSearched.toFloat() / hits.modulesTotal,
                groups = groupDictionaryTopicLookupHits(flatHits),
            )
            // Only a fresh search records the applied query, start mode and modules.
            if (!extending) {
                searchedState.copy(
                    appliedSearchQuery = query,
                    appliedFromBeginning = snapshot.fromBeginning,
                    appliedModulesBeingSearched = modules,
                    listIsFreshSearchResult = true,
                )
            } else {
                // A further page keeps the applied search but is no longer a fresh result list.
                searchedState.copy(listIsFreshSearchResult = false)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not treated as a failed search.
        throw e
    } catch (e: Exception) {
        // Other errors end the search with no further pages and keep the existing groups.
        stateFlow.update {
            it.copy(
                searchInProgress = false,
                hasCompletedSearch = true,
                canLoadMore = false,
                listIsFreshSearchResult = if (extending) false else it.listIsFreshSearchResult,
            )
        }
    }
}
