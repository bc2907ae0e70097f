/*
 * Builds each new BibleSearchState for the Bible search screen as a copy of the previous one,
 * changing only the fields tied to one user action or search step. Opening the screen restores the
 * session's list position, results and selection, and closes every dialog. A search first clears
 * or keeps the earlier results, then grows foundVerses module by module and later grows
 * displayedVerses in batches, reporting FORMATTING progress along the way. The only mutable field
 * is windowCurrentModuleAbbreviation, the last fallback when choosing the current module
 * abbreviation.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.domain.bible.module.BibleModuleInfo
import ua.fenvovan.mp.domain.bible.search.BibleSearchFoundVerse
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgress
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgressPhase
import ua.fenvovan.mp.domain.module.ModuleKind
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.bible.BibleSearchPreferences

class BibleSearchViewModel {

    /**
     * Last fallback for currentModuleAbbreviation in profileContentChangedState, used only when
     * both the saved and the state abbreviations are blank.
     */
    private var windowCurrentModuleAbbreviation: String = ""

    /**
     * Resets module selection to CURRENT and clears every chooser and settings flag. It brings
     * back the session's scroll position, found and displayed verses and selection. Without a
     * saved set name, it takes the name of the first BIBLE-kind module set in the profile, or ""
     * when there is none.
     */
    private fun openedState(
        preferences: BibleSearchPreferences,
        event: BibleSearchUiEvent.Open,
        initialQuery: String,
        resolvedCurrent: String,
        sessionListTopIndex: Int,
        sessionFoundVerses: List<BibleSearchFoundVerse>,
        sessionDisplayedVerses: List<BibleSearchDisplayedVerse>,
        sessionSelectedIndexes: Set<Int>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        enteredText = initialQuery,
        settings = preferences.searchSettings,
        searchingAllWordHighlightColors = preferences.searchingAllWordHighlightColors,
        searchingAllWordUnderlineColors = preferences.searchingAllWordUnderlineColors,
        searchingAllWordUnderlineTypes = preferences.searchingAllWordUnderlineTypes,
        searchingUnderlineColorAndStyleTogether = preferences.searchingUnderlineColorAndStyleTogether,
        searchWordHighlightColorIndexes = preferences.searchWordHighlightColorIndexes,
        searchWordUnderlineColorIndexes = preferences.searchWordUnderlineColorIndexes,
        searchWordUnderlineTypeIndexes = preferences.searchWordUnderlineTypeIndexes,
        searchHistory = preferences.searchHistory,
        searchBookSet = preferences.searchBookSet,
        moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT,
        currentModuleAbbreviation = resolvedCurrent,
        moduleSetName = preferences.moduleSetName
            ?: event.profilePrefs.modules.moduleSets
                .firstOrNull { it.kind == ModuleKind.BIBLE }
                ?.name.orEmpty(),
        excludedAbbreviations = preferences.excludedAbbreviations,
        isChoosingModules = false,
        canLoadMore = false,
        profilePrefs = event.profilePrefs,
        copyingOnClick = preferences.copyingOnClick,
        currentListTopIndex = sessionListTopIndex,
        foundVerses = sessionFoundVerses,
        displayedVerses = sessionDisplayedVerses,
        selectedIndexes = sessionSelectedIndexes,
        isSettingsOpen = false,
        isChoosingCopySettings = false,
        isChoosingShareSettings = false,
        isChoosingModuleSet = false,
        isShowingSearchHistory = false,
        bookSetChooser = null,
    )

    private fun settingsOpenedState(state: BibleSearchState): BibleSearchState = state.copy(
        isSettingsOpen = true,
    )

    private fun settingsClosedState(state: BibleSearchState): BibleSearchState = state.copy(
        isSettingsOpen = false,
    )

    /**
     * Setting bookSetChooser to null closes the chooser in the same step that stores the chosen
     * book set.
     */
    private fun bookSetAppliedState(
        event: BibleSearchUiEvent.BookSetApplied,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        searchBookSet = event.selection,
        profilePrefs = event.profilePrefs,
        bookSetChooser = null,
    )

    /**
     * A blank saved abbreviation counts as missing because of takeIf. For example, saved "  ",
     * state "" and window "ABC" gives "ABC". A null saved set name becomes "".
     */
    private fun profileContentChangedState(
        preferences: BibleSearchPreferences,
        profilePrefs: ProfilePrefs,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        excludedAbbreviations = preferences.excludedAbbreviations,
        moduleSelectionMode = preferences.moduleSelectionMode,
        // Saved abbreviation first, then the one already in the state, then the window's own.
        currentModuleAbbreviation = preferences.moduleAbbreviation?.takeIf { it.isNotBlank() }
            ?: state.currentModuleAbbreviation.ifBlank { windowCurrentModuleAbbreviation },
        moduleSetName = preferences.moduleSetName ?: "",
        profilePrefs = profilePrefs,
    )

    /**
     * Applying a module set always switches the mode to SET and closes the set chooser.
     */
    private fun moduleSetPreferencesAppliedState(
        preferences: BibleSearchPreferences,
        profilePrefs: ProfilePrefs,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        moduleSelectionMode = ModuleSelectionForSearchMode.SET,
        moduleSetName = preferences.moduleSetName ?: "",
        profilePrefs = profilePrefs,
        isChoosingModuleSet = false,
    )

    /**
     * Toggles one index. add returns false when the index is already there, so it is removed
     * instead. For example, {1, 3} with 3 gives {1}, and with 2 gives {1, 2, 3}. The set is copied
     * first, so the old state's set is left unchanged.
     */
    private fun resultItemActionState(
        index: Int,
        state: BibleSearchState,
    ): BibleSearchState {
        val newSelected = state.selectedIndexes.toMutableSet().apply {
            if (!add(index)) remove(index)
        }
        return state.copy(selectedIndexes = newSelected)
    }

    /**
     * The indexes come from current.displayedVerses, while the copy is made from state. Four
     * displayed verses select {0, 1, 2, 3}, and an empty list selects nothing.
     */
    private fun checkboxLongClickSelectAllState(
        current: BibleSearchState,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        selectedIndexes = current.displayedVerses.indices.toSet(),
    )

    private fun checkboxLongClickClearState(state: BibleSearchState): BibleSearchState = state.copy(
        selectedIndexes = emptySet(),
    )

    /**
     * When more is true, for loading further results, the results, selection, failure message and
     * completion flags stay as they are. When it is false, a new search clears all of them.
     * Progress is always reset and the history list is hidden.
     */
    private fun searchStartedState(
        more: Boolean,
        enteredText: String,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        isSearching = true,
        enteredText = enteredText,
        progress = null,
        foundVerses = if (more) state.foundVerses else emptyList(),
        displayedVerses = if (more) state.displayedVerses else emptyList(),
        selectedIndexes = if (more) state.selectedIndexes else emptySet(),
        searchFailureMessage = if (more) state.searchFailureMessage else null,
        hasCompletedSearch = if (more) state.hasCompletedSearch else false,
        canLoadMore = if (more) state.canLoadMore else false,
        isShowingSearchHistory = false,
    )

    private fun searchHistoryUpdatedState(
        searchHistory: List<String>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        searchHistory = searchHistory,
    )

    /**
     * Only stops searching and drops progress. Results found so far stay in the state.
     */
    private fun searchCancelledState(state: BibleSearchState): BibleSearchState = state.copy(
        isSearching = false,
        progress = null,
    )

    /**
     * Appends one module's verses to foundVerses. Percent starts at 100 when the module gave
     * nothing to format, so its progress is already complete, and at 0 otherwise. verseCount is
     * the running total, so 5 earlier verses plus 3 new ones report 8.
     */
    private fun moduleResultsFormattedState(
        overlaidVerses: List<BibleSearchFoundVerse>,
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        state: BibleSearchState,
    ): BibleSearchState {
        val mergedFoundVerses = state.foundVerses + overlaidVerses
        return state.copy(
            progress = BibleSearchProgress(
                moduleNumber = moduleIndex,
                moduleCount = moduleCount,
                moduleAbbreviation = moduleAbbreviation,
                phase = BibleSearchProgressPhase.FORMATTING,
                percentCompleted = if (overlaidVerses.isEmpty()) 100 else 0,
                verseCount = mergedFoundVerses.size,
            ),
            foundVerses = mergedFoundVerses,
        )
    }

    /**
     * Replaces foundVerses as a whole, unlike the appending done per module.
     */
    private fun searchResultsFoundState(
        found: List<BibleSearchFoundVerse>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        foundVerses = found,
    )

    /**
     * Sets both lists in one copy so the found and displayed verses stay in step after reordering.
     */
    private fun searchResultsReorderedState(
        overlaidResultVerses: List<BibleSearchFoundVerse>,
        reordered: List<BibleSearchDisplayedVerse>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        foundVerses = overlaidResultVerses,
        displayedVerses = reordered,
    )

    /**
     * Clears only the displayed list. foundVerses is kept, so the display can be built again from
     * it.
     */
    private fun resultsClearedState(state: BibleSearchState): BibleSearchState = state.copy(
        displayedVerses = emptyList(),
    )

    private fun resultsDisplayedState(
        displayedVerses: List<BibleSearchDisplayedVerse>,
        state: BibleSearchState,
    ): BibleSearchState = state.copy(
        displayedVerses = displayedVerses,
    )

    /**
     * Uses the module's prefix for the verse's book. It falls back to the default for that book
     * when there is no module info or the module gives no prefix.
     */
    private fun strongNumbersPrefix(moduleInfo: BibleModuleInfo?, verse: BibleSearchFoundVerse): String =
        moduleInfo?.strongNumbersPrefixForBook(verse.bookNumber)
            ?: BibleModuleInfo.defaultStrongNumbersPrefix(verse.bookNumber)

    /**
     * Passes the call on to verseReferenceText with the same verse and state.
     */
    private fun verseReferenceTextOf(verse: BibleSearchDisplayedVerse, state: BibleSearchState): CharSequence =
        verseReferenceText(verse, state)

    private fun shareSettingsAppliedState(state: BibleSearchState): BibleSearchState = state.copy(
        isChoosingShareSettings = false,
    )

    /**
     * Appends one formatted batch to displayedVerses. An empty batch keeps the same list instead
     * of building a new one. verseCount reports the found total, not the displayed one. For
     * example, 10 found with 4 shown plus a batch of 2 shows 6 but still reports 10.
     */
    private fun moduleResultsFlushedState(
        batch: List<BibleSearchDisplayedVerse>,
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        percent: Int,
        state: BibleSearchState,
    ): BibleSearchState {
        val mergedDisplayedVerses = if (batch.isEmpty()) {
            state.displayedVerses
        } else {
            state.displayedVerses + batch
        }

        return state.copy(
            progress = BibleSearchProgress(
                moduleNumber = moduleIndex,
                moduleCount = moduleCount,
                moduleAbbreviation = moduleAbbreviation,
                phase = BibleSearchProgressPhase.FORMATTING,
                percentCompleted = percent,
                verseCount = state.foundVerses.size,
            ),
            displayedVerses = mergedDisplayedVerses,
        )
    }
}
