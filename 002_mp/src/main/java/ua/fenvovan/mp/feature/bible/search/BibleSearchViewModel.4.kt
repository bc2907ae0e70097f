/*
 * Formats Bible search hits for display: each module's found verses pass through
 * overlayFoundVerses, are appended to state, then formatted one by one while progress is published
 * through the state flow. Fields shared across calls link these steps: cancelRequested and
 * searchJob stop work, displayOptions enables formatting, and strongPrefixInfoByModule keeps
 * loaded module info. finalizeSearchResults then either re-runs formatting from scratch or
 * reorders already displayed verses.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchResult

internal class BibleSearchViewModel(
    private val moduleDataSource: BibleModuleRepository,
) {

    private val stateFlow = MutableStateFlow(BibleSearchState())
    private var searchJob: Job? = null

    /**
     * Set by cancelSearch and checked inside the formatting loop, so a loop already running stops
     * at its next verse.
     */
    private var cancelRequested = false

    private var displayOptions: BibleSearchResultDisplayOptions? = null
    /**
     * Keyed by module abbreviation; each formatting pass adds or replaces its module's entry.
     */
    private var strongPrefixInfoByModule: Map<String, BibleModuleInfo> = emptyMap()

    /**
     * The flag is set before the job is cancelled; only progress fields are cleared, so found and
     * displayed verses stay in state.
     */
    private fun cancelSearch() {
        cancelRequested = true
        searchJob?.cancel()
        updateState { state ->
            state.copy(
                isSearching = false,
                searchProgressText = "",
                searchProgressPercent = 0f,
                searchSoughtTextMatchCounts = emptyList(),
            )
        }
    }

    suspend fun formatModuleResults(
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        verses: List<BibleSearchFoundVerse>,
    ) {
        val completedResults = overlayFoundVerses(verses)
        updateState { state ->
            state.copy(
                foundVerses = state.foundVerses + completedResults,
                searchProgressText = "$moduleAbbreviation (${moduleIndex + 1}/$moduleCount)",
            )
        }
        // Verses are appended to foundVerses even after cancellation; only formatting is skipped.
        if (completedResults.isEmpty()) return
        if (cancelRequested) return

        // Without display options, the raw verses stay in state and no formatted verses are
        // produced.
        val options = displayOptions ?: return
        val current = stateFlow.value
        // Inline flags written in the query are consumed into the settings, and the remaining text
        // is used for matching.
        val (searchSettingsWithInlineFlags, cleanedQuery) =
            current.searchSettings.withConsumedInlineFlags(queryText = current.queryText.trim())
        val queryForMatch = cleanedQuery.trim()
        val currentOptionsWithQuery = options.copy(
            highlightSearchCriteriaInFoundWords = searchSettingsWithInlineFlags.wordHighlights,
            areWordsOfJesusShown = searchSettingsWithInlineFlags.inWordsOfJesus,
            areInsertedWordsShown = searchSettingsWithInlineFlags.inInsertedWords,
            doVersesWithJesusAndInsertedMarkupMatchSearchCriteria = searchSettingsWithInlineFlags.showResultsWithJesusAndInsertedMarkup,
            doVersesWithStrongNumbersMatchSearchCriteria = searchSettingsWithInlineFlags.showResultsWithStrongNumbers,
            strongShowingSettings = searchSettingsWithInlineFlags.toStrongShowingSettings(current.profilePrefs.bible.strongShowing),
        )
        val moduleInfo = moduleDataSource.loadInfo(moduleAbbreviation)
        strongPrefixInfoByModule = strongPrefixInfoByModule + (moduleAbbreviation to moduleInfo)

        val resultFormatter = BibleSearchResultFormatter(
            queryText = queryForMatch.ifBlank { current.queryText.trim() },
            caseSensitiveSearch = searchSettingsWithInlineFlags.caseSensitiveSearch,
            wholeWordsSearch = searchSettingsWithInlineFlags.wholeWordsSearch,
            matchAccents = searchSettingsWithInlineFlags.matchAccents,
            distinguishingQuoteAndDashTypes = searchSettingsWithInlineFlags.distinguishingQuoteAndDashTypes,
            wordsInArbitraryOrder = searchSettingsWithInlineFlags.wordsInArbitraryOrder,
            maxNumVersesBetweenSoughtWords = searchSettingsWithInlineFlags.maxNumVersesBetweenSoughtWords,
            strongNumbersPrefixForVerse = strongNumbersPrefixForVerse(moduleInfo),
            transformResultVerseText = ::transformResultVerseText,
        )

        val displayedModuleResults = ArrayList<BibleSearchDisplayedVerse>()
        var lastProgressPercent = 0
        for ((verseIndex, foundVerse) in completedResults.withIndex()) {
            // Throws CancellationException if searchJob was cancelled, independently of the flag
            // check below.
            coroutineContext.ensureActive()
            if (cancelRequested) break
            displayedModuleResults += resultFormatter.format(
                foundVerse = foundVerse,
                displayOptions = currentOptionsWithQuery,
            )
            // Integer division: with 250 verses, index 0 gives 0 (no flush) and index 2 gives
            // 300/250 = 1 (flush); with 3 verses each step flushes at 33, 66 and 100.
            val progressPercent = ((verseIndex + 1) * 100) / completedResults.size
            // Publish the formatted verses each time the progress percentage changes
            if (progressPercent != lastProgressPercent) {
                lastProgressPercent = progressPercent
                flushFormattedVerses(displayedModuleResults, moduleIndex, moduleCount, moduleAbbreviation, progressPercent)
                // Gives other coroutines, such as state collectors, a chance to run between
                // flushes.
                yield()
            }
        }
        if (displayedModuleResults.isNotEmpty()) {
            // Publishes what was gathered, including when the loop broke early on cancellation.
            flushFormattedVerses(displayedModuleResults, moduleIndex, moduleCount, moduleAbbreviation, lastProgressPercent)
        }
    }

    /**
     * If nothing is displayed yet, found verses are set and everything is reformatted; an
     * all-modules search prefers the per-module accumulated verses. Otherwise, for a single-module
     * search, the displayed verses are reordered to match the final result; for an all-modules
     * search with verses already shown, state is left as is.
     */
    private suspend fun finalizeSearchResults(result: BibleSearchResult, isSearchInAllModules: Boolean) {
        val previousState = stateFlow.value
        val overlaidResultVerses = overlayFoundVerses(verses = result.verses)
        if (previousState.displayedVerses.isEmpty() && overlaidResultVerses.isNotEmpty()) {
            val found = if (isSearchInAllModules) {
                previousState.foundVerses.ifEmpty { overlaidResultVerses }
            } else {
                overlaidResultVerses
            }
            updateState { state ->
                state.copy(foundVerses = found, displayedVerses = emptyList())
            }
            reformatResults()
        } else if (!isSearchInAllModules) {
            val reorderedResults = reorderDisplayedVerses(
                previousState.displayedVerses,
                overlaidResultVerses
            )
            updateState { state ->
                state.copy(foundVerses = overlaidResultVerses, displayedVerses = reorderedResults)
            }
        }
    }

}
