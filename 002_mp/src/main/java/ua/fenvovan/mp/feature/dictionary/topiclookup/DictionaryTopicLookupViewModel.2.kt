/*
 * Runs a dictionary topic lookup and loads the articles for one result group. startSearch stops a
 * running lookup, starts a fresh one, or continues from the resume point. It then collects the
 * runner's event flow: Progress moves the bar, Completed sets groups, resume and flatHits, and
 * Failed empties the list. loadArticlesForGroup fetches articles on the IO dispatcher for modules
 * not yet cached. articleLoadingKeys marks fetches in flight, so calling it again for the same
 * group does not start duplicate fetches.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryTopicLookupPreferences
import ua.fenvovan.mp.domain.profile.dictionary.appendDictionaryTopicLookupHistory
import ua.fenvovan.mp.domain.profile.dictionary.withDictionaryTopicLookupPreferences
import ua.fenvovan.mp.feature.module.search.ModuleForSearchOption

// Versions of these members that the merged file replaced; kept out of the build.
class DictionaryTopicLookupViewModel {
    /**
     * The query is read and trimmed once, so text typed while the lookup runs applies only to the
     * next call.
     */
    private fun startSearch(loadMore: Boolean) {
        val initialState = _state.value
        val query = initialState.queryText.trim()
        // Starting again while a fresh lookup runs cancels it instead.
        if (!loadMore && initialState.searchInProgress) {
            cancelSearch()
            return
        }
        // Load more needs a resume point and refuses to overlap a running lookup.
        if (loadMore && (resume == null || initialState.searchInProgress)) return
        // Progress restarts at 0 and the history list is hidden. Load more keeps the groups,
        // expanded rows and selection.
        _state.update {
            it.copy(
                searchInProgress = true,
                hasCompletedSearch = if (loadMore) it.hasCompletedSearch else false,
                canLoadMore = if (loadMore) it.canLoadMore else false,
                progress = 0f,
                groups = if (loadMore) it.groups else emptyList(),
                expandedIndexes = if (loadMore) it.expandedIndexes else emptySet(),
                selectedIndexes = if (loadMore) it.selectedIndexes else emptySet(),
                searchHistoryShown = false,
            )
        }

        if (!loadMore) {
            // A fresh lookup drops the old resume point and the flat hits, so Completed starts
            // them anew.
            resume = null
            flatHits = emptyList()
            val history = appendDictionaryTopicLookupHistory(_state.value.searchHistory, query)
            // The persisted history and the state history are each made by appending the query to
            // the current list.
            persist(lastSearchText = query, searchHistory = history)
            _state.update { it.copy(searchHistory = appendDictionaryTopicLookupHistory(it.searchHistory, query)) }
        }
        // These are captured before launch, so the request uses this call's resume point and
        // settings.
        val currentResume = resume
        val currentState = _state.value
        // A fresh search caps hits per module; loading more lifts the cap.
        val maxHits = if (loadMore) Int.MAX_VALUE else 50
        // Only the newest job writes results; the earlier one is cancelled first.
        searchJob?.cancel()
        searchJob = scope.launch {
            // An empty available-module list falls back to loadReadableModuleOptions, which is
            // called inside the coroutine.
            runner.run(
                DictionaryTopicLookupRequest(
                    query = query,
                    profilePrefs = currentState.profilePrefs,
                    currentModuleAbbreviation = currentState.currentModuleAbbreviation,
                    availableModuleAbbreviations = currentState.availableModules
                        .map { it.abbreviation }
                        .ifEmpty { loadReadableModuleOptions().map { it.abbreviation } },
                    limit = DictionaryTopicLookupRunner.DEFAULT_LIMIT,
                    fromBeginning = currentState.fromBeginning,
                    maxHitsPerModulePerPass = maxHits,
                    resume = currentResume,
                    keepAliveNotificationMessage = keepAliveNotificationMessage,
                )
            ).collect { event ->
                when (event) {
                    is DictionaryTopicLookupEvent.Progress -> _state.update {
                        // The percentage runs from 0 to 100 and the state holds 0f to 1f, so 45
                        // becomes 0.45f.
                        it.copy(progress = event.percentage / 100f)
                    }
                    is DictionaryTopicLookupEvent.Completed -> {
                        // The event's resume replaces the stored one; a null value makes the next
                        // load more return early.
                        resume = event.resume
                        // On load more the new flat hits are added after the earlier ones, keeping
                        // flatHits in the same order as the accumulated results.
                        flatHits = if (loadMore) flatHits + event.flatHits else event.flatHits
                        val groups = if (loadMore) {
                            // The groups already shown and the new groups are joined and passed
                            // through DictionaryTopicLookupGroup.group again.
                            DictionaryTopicLookupGroup.group(_state.value.groups + event.newGroups)
                        } else {
                            event.groups
                        }
                        // Completion always sets progress to 1f, whatever the last Progress event
                        // reported.
                        _state.update {
                            it.copy(
                                searchInProgress = false,
                                hasCompletedSearch = true,
                                listIsFreshSearchResult = true,
                                canLoadMore = event.canLoadMore,
                                progress = 1f,
                                groups = groups,
                                expandedIndexes = if (loadMore) it.expandedIndexes else emptySet(),
                                selectedIndexes = if (loadMore) it.selectedIndexes else emptySet(),
                            )
                        }
                    }
                    is DictionaryTopicLookupEvent.Failed -> _state.update {
                        // A failure empties the list and turns off load more. The resume and
                        // flatHits fields stay as they were.
                        it.copy(
                            searchInProgress = false,
                            hasCompletedSearch = true,
                            listIsFreshSearchResult = true,
                            canLoadMore = false,
                            progress = 1f,
                            groups = emptyList(),
                            expandedIndexes = emptySet(),
                            selectedIndexes = emptySet(),
                        )
                    }
                }
            }
        }
    }

    private fun loadArticlesForGroup(group: DictionaryTopicLookupGroup) {
        // Only modules whose article is neither cached nor already loading are fetched.
        val missing = group.modules
            .map { it.moduleAbbreviation }
            .filter { module ->
                val key = articleCacheKey(_state.value, module, group.topic)
                // Also checking the loading keys stops a second call from fetching the same
                // article while the first fetch is still running.
                key !in _state.value.articleCache && key !in _state.value.articleLoadingKeys
            }
        if (missing.isEmpty()) return
        val keys = missing.map { articleCacheKey(_state.value, it, group.topic) }.toSet()
        // The keys are marked as loading before launch, so an immediate repeat call finds nothing
        // missing.
        _state.update { it.copy(articleLoadingKeys = it.articleLoadingKeys + keys) }
        articleLoadJob = scope.launch {
            // The modules are fetched one after another on the IO dispatcher.
            withContext(dispatcherProvider.io) {
                missing.forEach { module ->
                    runCatching {
                        // Each article is looked up with fromBeginning set to true.
                        dictionaryRepository.findArticle(
                            moduleAbbreviation = module,
                            topic = group.topic,
                            fromBeginning = true,
                        )
                    }.onSuccess { article ->
                        val key = articleCacheKey(_state.value, module, group.topic)
                        // For a missing article, only the loading mark is cleared and nothing is
                        // cached, so a later call tries that module again.
                        if (article == null) {
                            _state.update { current ->
                                current.copy(articleLoadingKeys = current.articleLoadingKeys - key)
                            }
                            return@onSuccess
                        }
                        // The cache maps the key to the article's topic and body pair and clears
                        // the loading mark in the same update.
                        _state.update {
                            it.copy(
                                articleCache = it.articleCache + (key to (article.topic to article.body)),
                                articleLoadingKeys = it.articleLoadingKeys - key,
                            )
                        }
                    }.onFailure {
                        // On failure only the loading mark is cleared, so the module can be
                        // retried later.
                        val key = articleCacheKey(_state.value, module, group.topic)
                        _state.update { current ->
                            current.copy(articleLoadingKeys = current.articleLoadingKeys - key)
                        }
                    }
                }
            }
        }
    }
}
