/*
 * Runs a dictionary text search from the view-model state and keeps the hit list, progress and
 * resume point in step with it. startSearch does one of three things: stops a running search,
 * starts a fresh search, or continues from the saved resume point to load more hits. A fresh
 * search clears hits and selection, drops the resume point and records the query in the persisted
 * history. The work runs in searchJob on scope, and commandChannel asks the host to keep the
 * process in the foreground while runner.search works. The resume value from each result is what a
 * later load-more call continues from.
 */
package ua.fenvovan.mp.feature.dictionary.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.domain.dictionary.DictionaryRepository
import ua.fenvovan.mp.domain.dictionary.DictionaryWindowKind
import ua.fenvovan.mp.domain.module.ModuleCatalogRepository
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.dictionary.DictionarySearchPreferences
import ua.fenvovan.mp.domain.profile.dictionary.appendDictionarySearchHistory
import ua.fenvovan.mp.domain.profile.dictionary.withDictionarySearchPreferences
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

// Versions of these members that the merged file replaced; kept out of the build.
class DictionarySearchViewModel {
    private fun startSearch(loadMore: Boolean) {
        val state = _state.value
        val query = effectiveQuery(state)
        // A second start while a fresh search is running stops it instead of starting another.
        if (!loadMore && state.searchInProgress) {
            cancelSearch()
            return
        }
        // A whitespace-only query passes this check, but the isNotBlank test below keeps it out of
        // the history.
        if (!loadMore && query.isEmpty()) return
        // Load more needs a resume point from an earlier result, and it never overlaps a running
        // search.
        if (loadMore && (resume == null || state.searchInProgress)) return

        // Progress always restarts at 0. Load more keeps the hits, expanded rows and selection,
        // while a fresh search clears them.
        _state.update {
            it.copy(
                searchInProgress = true,
                hasCompletedSearch = if (loadMore) it.hasCompletedSearch else false,
                canLoadMore = if (loadMore) it.canLoadMore else false,
                progress = 0f,
                hits = if (loadMore) it.hits else emptyList(),
                expandedIndexes = if (loadMore) it.expandedIndexes else emptySet(),
                selectedIndexes = if (loadMore) it.selectedIndexes else emptySet(),
                showSearchHistory = false,
            )
        }
        if (!loadMore) {
            resume = null
            if (query.isNotBlank()) {
                // The persisted history and the state history are each built by appending the
                // query to the current list.
                persist(
                    lastSearchText = query,
                    searchHistory = appendDictionarySearchHistory(_state.value.searchHistory, query),
                )
                _state.update { it.copy(searchHistory = appendDictionarySearchHistory(it.searchHistory, query)) }
            }
        }

        // These values are captured before launch, so the coroutine works on this call's resume
        // point and settings.
        val resumeSnapshot = resume
        val searchState = _state.value
        // A fresh search stops at 50 hits. Loading more passes Int.MAX_VALUE, so no practical cap
        // applies.
        val hitLimit = if (loadMore) Int.MAX_VALUE else 50
        // Any earlier job is cancelled before the new one starts, so only one search writes
        // results.
        searchJob?.cancel()
        searchJob = scope.launch {
            val search = DictionarySearchRequest(
                queryText = query,
                ignoreAccents = searchState.ignoreAccents,
                moduleSelectionMode = searchState.moduleSelectionMode,
                currentModuleAbbreviation = searchState.currentModuleAbbreviation,
                excludedAbbreviations = searchState.excludedAbbreviations,
                readableModules = searchState.availableModules.map { it.abbreviation },
                topicsOnly = searchState.topicsOnly,
                fromBeginning = searchState.fromBeginning,
                selectedFirstLetter = searchState.selectedFirstLetter,
                profilePrefs = searchState.profilePrefs,
            )
            // Because the keep-alive request is sent from a child job, it belongs to the search
            // job's lifetime.
            val keepAliveJob = launch {
                commandChannel.trySend(
                    DictionarySearchUiCommand.KeepAlive(
                        startForeground = true,
                        message = keepAliveNotificationMessage,
                    ),
                )
            }
            val result = try {
                runner.search(search, resumeSnapshot, hitLimit, loadMore) { progress ->
                    _state.update { it.copy(progress = progress) }
                }
            } finally {
                // The finally block releases the foreground request even when runner.search throws
                // or the job is cancelled.
                keepAliveJob.cancel()
                commandChannel.trySend(DictionarySearchUiCommand.KeepAlive(startForeground = false))
            }
            // Stored for the next load more; a null resume makes that call return early.
            resume = result.resume
            _state.update {
                // Load more appends to the current hits, so 50 hits plus 30 new ones gives 80. A
                // fresh search shows only the new hits.
                val currentHits = if (loadMore) it.hits else emptyList()
                it.copy(
                    hits = currentHits + result.hits,
                    searchInProgress = false,
                    canLoadMore = result.canLoadMore,
                    hasCompletedSearch = true,
                    progress = result.progress,
                )
            }
        }
    }
}
