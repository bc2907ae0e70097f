/*
 * Runs a Bible text search for the state held in a StateFlow, either as a fresh search or as a
 * continuation from a saved resume point. startSearch reads the current state, splits inline flags
 * from the query, marks the search as running, and for a fresh search resets resume data and
 * records the query in history. It then launches a coroutine that builds a BibleSearchRequest and
 * passes it to the injected runSearch, whose callbacks stream progress and found verses into the
 * state. The resume point that runSearch returns decides whether a later "more" call may run, and
 * the cancelRequested flag is read through a lambda so the running search can poll it.
 */
package ua.fenvovan.mp.feature.bible.search

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgress
import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest
import ua.fenvovan.mp.domain.bible.search.BibleSearchResult
import ua.fenvovan.mp.domain.bible.search.BibleSearchResume
import ua.fenvovan.mp.domain.bookset.BookSetResolver
import ua.fenvovan.mp.domain.profile.bible.appendBibleSearchHistory

/**
 * runSearch does the actual search; it reports progress and batches of found verses through its
 * two callbacks, and its result carries a resume point and an optional failure message.
 */
class BibleSearchViewModel internal constructor(
    private val runSearch: suspend (
        request: BibleSearchRequest,
        onProgress: (BibleSearchProgress) -> Unit,
        onFoundVerses: suspend (op: Int, moduleAbbreviation: String, verses: List<BibleSearchFoundVerse>) -> Unit,
    ) -> BibleSearchResult,
    private val scope: CoroutineScope,
) {
    private val stateFlow = MutableStateFlow(BibleSearchState())
    val state: StateFlow<BibleSearchState> = stateFlow.asStateFlow()

    private var currentBibleReference: BibleReference? = null

    private var keepAliveNotificationMessage: String = ""

    /** Point where the last search stopped; null when there is nothing more to load. */
    private var resume: BibleSearchResume? = null

    /**
     * Emptied whenever a fresh search starts, so that values from a previous query are not carried
     * over.
     */
    private var strongPrefixInfoByModule: Map<String, BibleModuleInfo> = emptyMap()

    private var searchJob: Job? = null

    /** Polled by the running search to stop early. */
    private var cancelRequested: Boolean = false

    private fun startSearch(more: Boolean) {
        // A "more" request is dropped when there is no resume point or a search is still running,
        // so two continuations never run at once.
        if (more && (resume == null || stateFlow.value.searchInProgress)) {
            return
        }
        // The state is captured before any update, so the history below is built from the list as
        // it was before this search.
        val current = stateFlow.value
        val enteredText = current.queryText.trim()
        // The search receives the cleaned query and the settings derived from the inline flags,
        // while the state and history keep the text as the user entered it.
        val (querySettings, cleanedQuery) = current.searchSettings.withConsumedInlineFlags(enteredText)
        val query = cleanedQuery.trim()
        // When loading more, the verses already found stay and new hits are appended; a fresh
        // search starts from an empty list.
        updateState {
            it.copy(
                queryText = enteredText,
                searchInProgress = true,
                searchFinished = false,
                failureMessage = null,
                foundVerses = if (more) it.foundVerses else emptyList(),
            )
        }
        if (!more) {
            resume = null
            strongPrefixInfoByModule = emptyMap()
            val searchHistory = appendBibleSearchHistory(current.searchHistory, enteredText)
            updateState { it.copy(searchHistory = searchHistory) }
            persistPreferences()
        }
        // The previous job is cancelled first, and only then is the flag cleared, so the new
        // search does not see a stop request meant for the old one.
        searchJob?.cancel()
        cancelRequested = false
        val bookNumbers = BookSetResolver.resolveBookNumbersOrUnfiltered(
            current.searchBookSet,
            current.profilePrefs.bookSets.customBookSets,
            currentBibleReference?.bookNumber,
        )
        // For a fresh search this is null, because resume was cleared above.
        val currentResume = resume
        // A first search stops after 50 hits; loading more continues without a limit.
        val maxHits = if (more) Int.MAX_VALUE else 50
        searchJob = scope.launch {
            try {
                val snapshot = stateFlow.value
                // When the state lists no modules yet, the installed module options are loaded
                // instead.
                val installed = snapshot.availableModules.map { it.abbreviation }
                    .ifEmpty { loadInstalledModuleOptions().map { it.abbreviation } }
                val moduleAbbreviations = moduleAbbreviationsForSearch(snapshot, installed)
                updateState { it.copy(moduleAbbreviations = moduleAbbreviations) }
                val request = BibleSearchRequest(
                    query,
                    moduleAbbreviations,
                    bookNumbers,
                    querySettings.wordHighlights,
                    querySettings.caseSensitiveSearch,
                    querySettings.wholeWordsSearch,
                    querySettings.matchAccents,
                    querySettings.distinguishingQuoteAndDashTypes,
                    querySettings.wordsInArbitraryOrder,
                    querySettings.maxNumVersesBetweenSoughtWords,
                    querySettings.singleOccurrenceOfEveryHitVerse,
                    snapshot.searchingAllWordUnderlineColors,
                    snapshot.searchingAllWordUnderlineTypes,
                    snapshot.searchingUnderlineColorAndStyleTogether,
                    snapshot.searchWordUnderlineColorIndexes,
                    snapshot.searchWordUnderlineTypeIndexes,
                    snapshot.searchingAllWordHighlightColors,
                    snapshot.searchWordHighlightColorIndexes,
                    querySettings.inWordsOfJesus,
                    querySettings.inInsertedWords,
                    maxHits,
                    currentResume,
                    { cancelRequested },
                    keepAliveNotificationMessage,
                )
                // Each batch of verses is appended to the state as it arrives, so results appear
                // before the search ends.
                val result = runSearch(
                    request,
                    { progress -> updateState { it.copy(searchProgress = progress) } },
                    { _, _, verses -> updateState { it.copy(foundVerses = it.foundVerses + verses) } },
                )
                resume = result.resume
                if (result.failureMessage != null) {
                    updateState { it.copy(failureMessage = result.failureMessage) }
                }
                finalizeSearchResults(result, more)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                updateState {
                    it.copy(
                        failureMessage = error.message?.takeIf { message -> message.isNotBlank() } ?: "Search failed"
                    )
                }
            } finally {
                // Whatever the outcome, the search is over, unless a newer search has taken over.
                val latestJob = searchJob
                // If a newer search has replaced searchJob and is still active, this older job
                // skips the update, so it cannot mark the newer search as finished.
                if (latestJob === coroutineContext[Job] || latestJob?.isActive != true) {
                    updateState {
                        it.copy(
                            canResume = resume != null,
                            searchInProgress = false,
                            searchFinished = true,
                            searchProgress = null,
                        )
                    }
                }
            }
        }
    }
}
