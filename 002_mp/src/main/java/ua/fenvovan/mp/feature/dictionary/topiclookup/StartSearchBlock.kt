/*
 * Runs one page of a dictionary topic search and publishes the result to the view model's state.
 * It picks the modules to search, stores them in the state, then calls the runner with the saved
 * resume point. Afterwards it keeps the new resume point on the view model and marks the search
 * finished. When `more` is true, this page continues an earlier search, so the applied query,
 * start mode and modules stay as they were. Cancellation is passed on, and any other failure ends
 * the search with continuation turned off.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

class StartSearchBlock(
    private val currentState: DictionaryTopicLookupState,
    private val viewModel: DictionaryTopicLookupViewModel,
    private val query: String,
    private val currentResume: DictionaryTopicLookupResume?,
    private val maxHits: Int,
    private val more: Boolean,
) {
    suspend fun execute() {
        try {
            // Falls back to the readable modules when the state offers none
            val readable = currentState.availableModules.map { it.abbreviation }
                .ifEmpty {
                    viewModel.loadReadableModuleOptions().map { it.abbreviation }
                }
            val modules = DictionaryTopicLookupRunner.modulesToSearch(
                prefs = currentState.profilePrefs,
                readable = readable,
                current = currentState.currentModuleAbbreviation,
                mode = currentState.moduleSelectionMode,
                excluded = currentState.excludedAbbreviations,
            )
            // The module list is published before the search runs, so the state shows it while
            // searching.
            viewModel.stateFlow.update { it.copy(modules = modules) }
            val page = viewModel.runner.search(
                query = query,
                modules = modules,
                fromBeginning = currentState.fromBeginning,
                resume = currentResume,
                maxHits = maxHits,
                keepAliveNotificationMessage = viewModel.keepAliveNotificationMessage,
                onModuleSearch = StartSearchPage(viewModel),
            )
            // A null resume means the runner left nothing to continue, so both the view model and
            // the state turn continuation off.
            viewModel.resume = page.resume
            viewModel.canContinue = page.resume != null
            viewModel.stateFlow.update {
                // Progress is modulesSearched / modulesTotal, so 3 of 4 gives 0.75. A total of 0
                // shows as 1 instead of dividing by zero. Hits are rebuilt from
                // viewModel.flatHits, not from the page.
                it.copy(
                    isSearching = false,
                    isSearchFinished = true,
                    canContinue = page.resume != null,
                    progress = if (page.modulesTotal <= 0) 1f else page.modulesSearched.toFloat() / page.modulesTotal,
                    hits = groupDictionaryTopicLookupHits(viewModel.flatHits),
                    appliedSearchQuery = if (more) it.appliedSearchQuery else query,
                    appliedFromBeginning = if (more) it.appliedFromBeginning else currentState.fromBeginning,
                    appliedModulesBeingSearched = if (more) it.appliedModulesBeingSearched else modules,
                    listIsFreshSearchResult = !more,
                )
            }
        } catch (ce: CancellationException) {
            // This catch must come before the general Exception catch, or cancellation would be
            // swallowed and shown as a finished search.
            throw ce
        } catch (e: Exception) {
            // On failure the stored resume and the hits are left unchanged, but continuing is
            // disabled.
            viewModel.canContinue = false
            viewModel.stateFlow.update {
                it.copy(
                    isSearching = false,
                    isSearchFinished = true,
                    canContinue = false,
                    listIsFreshSearchResult = if (more) false else it.listIsFreshSearchResult,
                )
            }
        }
    }
}
