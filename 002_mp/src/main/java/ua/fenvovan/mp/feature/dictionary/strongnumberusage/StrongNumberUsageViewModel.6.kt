/*
 * Runs Strong-number usage searches off the main thread and publishes the results through a state
 * flow. search parses the topics and module from the current state, fetches and processes rows
 * with runSearch on the io dispatcher, and caches the fetched rows and summary.
 * reprocessCachedHits recomputes from those cached rows with reprocessCached, and falls back to
 * search when nothing is cached or the query is incomplete. Both cancel the previous job, so only
 * the latest request writes state. Both also clear the items and filters and set isSearching
 * before launching.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.TimeSource
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Logger
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageVerseRow

class StrongNumberUsageViewModel(
    private val dispatcherProvider: DispatcherProvider,
    private val logger: Logger?,
) {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later searches can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val _state = MutableStateFlow(StrongNumberUsageState())

    private var appearance: StrongNumberUsageAppearance? = null

    /**
     * Written only after a search or reprocess succeeds, and cleared on failure or an empty query.
     */
    private var lastSummary: Map<String, Map<String, StrongNumberUsageWordInfo>>? = null
    /**
     * Rows from the last successful search, which reprocessCachedHits reuses instead of fetching
     * again.
     */
    private var lastFetchedRows: List<StrongNumberUsageVerseRow>? = null

    private var searchJob: Job? = null

    private fun search(afterSearch: (suspend () -> Unit)? = null) {
        // Cancelling first stops a slower, older search from overwriting the state of a newer one.
        searchJob?.cancel()
        val topics = StrongNumberUsageQuery.parseTopics(_state.value.strongTopic)
        val module = _state.value.bibleModuleAbbreviation
        // An empty topic list or a blank module clears the caches and results. afterSearch is
        // still launched, so callers get their callback on every path.
        if (topics.isEmpty() || module.isBlank()) {
            lastSummary = null
            lastFetchedRows = null
            _state.update { it.copy(summaryHtml = "", items = emptyList(), activeFilters = emptySet(), isSearching = false) }
            if (afterSearch != null) scope.launch { afterSearch() }
            return
        }
        // isSearching is set synchronously, so the state shows progress before the background work
        // starts.
        _state.update { it.copy(isSearching = true, items = emptyList(), activeFilters = emptySet()) }
        searchJob = scope.launch {
            try {
                // Reads appearance once here, so the background work uses a single snapshot even
                // if the field changes meanwhile.
                val currentAppearance = appearance
                val searchStartedMs = TimeSource.Monotonic.markNow()
                val result = withContext(dispatcherProvider.io) {
                    runSearch(topics, module, currentAppearance)
                }
                // A null result leaves the state and caches untouched.
                if (result != null) {
                    val (usageResult, summaryHtml, fetchedRows) = result
                    logger?.log("StrongNumberUsage: search done in ${searchStartedMs.elapsedNow().inWholeMilliseconds}ms, items=${usageResult.items.size}")
                    lastFetchedRows = fetchedRows
                    lastSummary = usageResult.summary
                    _state.update {
                        it.copy(
                            summaryHtml = summaryHtml,
                            items = usageResult.items,
                            isSearching = false,
                        )
                    }
                }
            } catch (@Suppress("CancellationException") e: CancellationException) {
                // Rethrown so that cancellation by a newer search ends the coroutine instead of
                // being logged as a failure.
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                logger?.log("StrongNumberUsage: search failed — ${e.message}")
                lastSummary = null
                lastFetchedRows = null
                _state.update { it.copy(summaryHtml = "", items = emptyList(), isSearching = false) }
            } finally {
                // Runs after success, failure or cancellation alike.
                afterSearch?.invoke()
            }
        }
    }

    /** Recomputes the results from the cached verse rows without fetching them again. */
    private fun reprocessCachedHits() {
        searchJob?.cancel()
        val cachedRows = lastFetchedRows
        val topics = StrongNumberUsageQuery.parseTopics(_state.value.strongTopic)
        val module = _state.value.bibleModuleAbbreviation
        // With no cached rows there is nothing to recompute, so a full search is run instead.
        if (cachedRows == null || topics.isEmpty() || module.isBlank()) {
            search()
            return
        }
        _state.update { it.copy(isSearching = true, items = emptyList(), activeFilters = emptySet()) }
        searchJob = scope.launch {
            try {
                val currentAppearance = appearance
                val reprocessStartedMs = TimeSource.Monotonic.markNow()
                val result = withContext(dispatcherProvider.io) {
                    reprocessCached(cachedRows, topics, module, currentAppearance)
                } ?: return@launch
                val (usageResult, summaryHtml) = result
                logger?.log("StrongNumberUsage: reprocess done in ${reprocessStartedMs.elapsedNow().inWholeMilliseconds}ms, items=${usageResult.items.size}")
                lastSummary = usageResult.summary
                _state.update {
                    it.copy(
                        summaryHtml = summaryHtml,
                        items = usageResult.items,
                        isSearching = false,
                    )
                }
            } catch (@Suppress("CancellationException") e: CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                logger?.log("StrongNumberUsage: reprocess failed — ${e.message}")
                // Only the summary is cleared; lastFetchedRows is kept, so a later reprocess can
                // still use those rows.
                lastSummary = null
                _state.update { it.copy(summaryHtml = "", items = emptyList(), isSearching = false) }
            }
        }
    }
}
