/*
 * Runs one Bible search pass for a view model, either a fresh search or a continuation of an
 * earlier one, and writes progress, errors and completion flags back into the view model's state.
 * invoke checks the preconditions for a continuation and then calls runSearchAndFinalize. That
 * method resolves the module list, builds a request from the query settings and a state snapshot,
 * runs the search, stores the resume point and finalizes the results. Whatever the outcome,
 * resetState runs last to clear the searching flag and the progress value.
 */
package ua.fenvovan.mp.feature.bible.search

import java.util.concurrent.CancellationException

import ua.fenvovan.mp.domain.bible.search.BibleSearchProgress
import ua.fenvovan.mp.domain.bible.search.BibleSearchRequest
import ua.fenvovan.mp.domain.bible.search.BibleSearchResume
import ua.fenvovan.mp.domain.profile.bible.BibleSearchSettings

private class BibleSearchStartSearch(
    private val more: Boolean,
    private val viewModel: BibleSearchViewModel,
    private val currentResume: BibleSearchResume?,
    private val querySettings: BibleSearchSettings,
    private val query: String,
    private val bookNumbers: Set<Int>,
    private val maxHits: Int
) {
    /**
     * For a continuation, pending verses are formatted before the cancel and resume check, so this
     * happens even when the pass then returns early.
     */
    suspend operator fun invoke() {
        try {
            if (more) {
                viewModel.formatPendingVerses()
                // A continued search stops once cancelled or when there is nothing to resume from
                if (viewModel.cancelRequested || currentResume == null) {
                    return
                }
            }

            runSearchAndFinalize()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            viewModel.updateState { searchFailedState(error, it) }
        } finally {
            resetState()
        }
    }

    private suspend fun runSearchAndFinalize() {
        // The snapshot is read once, so the modules and underline and highlight filters all come
        // from the same state.
        val snapshot = viewModel.stateFlow.value
        // When the state lists no available modules, the installed module options are loaded
        // instead, and only their abbreviations are kept.
        val installed = snapshot.availableModules
            .map { it.abbreviation }
            .ifEmpty { viewModel.loadInstalledModuleOptions().map { it.abbreviation } }
        val moduleAbbreviations = viewModel.moduleAbbreviationsForSearch(snapshot, installed)
        // The resolved module list goes into the state before the search starts.
        viewModel.updateState {
            it.copy(moduleAbbreviations = moduleAbbreviations)
        }
        // stopRequested is a lambda, so the cancel flag is re-read while the search runs. resume
        // is null for a fresh search.
        val request = BibleSearchRequest(
            queryText = query,
            moduleAbbreviations = moduleAbbreviations,
            bookNumbers = bookNumbers,
            wordHighlights = querySettings.wordHighlights,
            caseSensitiveSearch = querySettings.caseSensitiveSearch,
            wholeWordsSearch = querySettings.wholeWordsSearch,
            matchAccents = querySettings.matchAccents,
            distinguishingQuoteAndDashTypes = querySettings.distinguishingQuoteAndDashTypes,
            wordsInArbitraryOrder = querySettings.wordsInArbitraryOrder,
            maxVersesBetweenSoughtWords = querySettings.maxNumVersesBetweenSoughtWords,
            singleOccurrenceOfEveryHitVerse = querySettings.singleOccurrenceOfEveryHitVerse,
            allWordUnderlineColors = snapshot.searchingAllWordUnderlineColors,
            allWordUnderlineTypes = snapshot.searchingAllWordUnderlineTypes,
            underlineColorAndStyleTogether = snapshot.searchingUnderlineColorAndStyleTogether,
            wordUnderlineColorIndexes = snapshot.searchWordUnderlineColorIndexes,
            wordUnderlineTypeIndexes = snapshot.searchWordUnderlineTypeIndexes,
            allWordHighlightColors = snapshot.searchingAllWordHighlightColors,
            wordHighlightColorIndexes = snapshot.searchWordHighlightColorIndexes,
            inWordsOfJesus = querySettings.inWordsOfJesus,
            inInsertedWords = querySettings.inInsertedWords,
            requiredSuccessfulVerseCount = maxHits,
            resume = currentResume,
            stopRequested = { viewModel.cancelRequested },
            keepAliveNotificationText = viewModel.keepAliveNotificationMessage
        )
        // Each progress report replaces the searchProgress value in the state.
        val result = viewModel.runSearch(request, { progress ->
            viewModel.updateState { searchProgressState(progress, it) }
        }, searchResult(viewModel, moduleAbbreviations))
        // The resume point is stored before finalizing so a later continuation can start from it.
        viewModel.resume = result.resume
        // A failure message reported in the result is recorded as an error, but finalizing still
        // runs.
        result.failureMessage?.let { message ->
            viewModel.updateState { it.copy(errorMessage = message) }
        }
        viewModel.finalizeSearchResults(result, more)
    }

    /**
     * Runs after every pass, whether it succeeded, failed or returned early, so hasSearched
     * becomes true in all of those cases.
     */
    private fun resetState() {
        viewModel.updateState {
            it.copy(
                canContinueSearch = viewModel.canContinue(),
                isSearching = false,
                hasSearched = true,
                searchProgress = null
            )
        }
    }

    private fun searchProgressState(
        progress: BibleSearchProgress,
        it: BibleSearchState
    ) = it.copy(searchProgress = progress)

    /**
     * A null or blank message falls back to the default text. For example, a message of "  " gives
     * "Search failed".
     */
    private fun searchFailedState(error: Throwable, it: BibleSearchState) =
        it.copy(errorMessage = error.message.takeUnless(String?::isNullOrBlank) ?: "Search failed")
}
