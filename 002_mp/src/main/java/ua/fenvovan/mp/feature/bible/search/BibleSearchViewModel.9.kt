/*
 * Keeps a Bible search screen's state in a MutableStateFlow and changes it only through copy-based
 * transforms, while one-off UI commands go out through a channel. onEvent maps each UI event to
 * one state change: it copies in text, settings and toggles, and it sets or clears flags for
 * panels, history and dialogs. Module-selection events both switch the selection mode and store
 * the chosen module or exclusions. Verses found by a search enter the state in batches through
 * formatModuleResultsFlush, which hands a snapshot of the pending list to
 * applyFlushedModuleResults.
 */
package ua.fenvovan.mp.feature.bible.search

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.domain.module.selection.ModuleSelectionForSearchMode
import ua.fenvovan.mp.feature.bookset.BookSetSelectionFlowStart

class BibleSearchViewModel {

    private val scope: CoroutineScope
    private val stateFlow: MutableStateFlow<BibleSearchState>
    private val commandsChannel: Channel<BibleSearchUiCommand>

    /**
     * MutableStateFlow.update retries the transform with compare-and-set until no concurrent write
     * intervenes, so a transform may run more than once and must only derive the new state from
     * its argument.
     */
    private fun updateState(transform: (BibleSearchState) -> BibleSearchState) {
        stateFlow.update(transform)
    }

    /**
     * Each command is sent from its own coroutine in scope, so the caller returns at once even
     * while send is suspended waiting for room in the channel.
     */
    private fun emitCommand(command: BibleSearchUiCommand) {
        scope.launch {
            commandsChannel.send(command)
        }
    }

    // Publishes the verses collected so far for a module as one batch and clears the pending list.
    private fun formatModuleResultsFlush(
        pending: ArrayList<BibleSearchDisplayedVerse>,
        moduleIndex: Int,
        moduleCount: Int,
        moduleAbbreviation: String,
        percent: Int,
    ) {
        // The copy is taken before clearing because the update transform reads the batch later and
        // may be retried; passing pending itself would give it an already emptied list.
        val batch = pending.toList()
        pending.clear()
        updateState { state ->
            applyFlushedModuleResults(batch, moduleIndex, moduleCount, moduleAbbreviation, percent, state)
        }
    }

    fun onEvent(event: BibleSearchUiEvent) {
        // Events with no matching branch fall through to else and leave the state unchanged.
        when (event) {
            is BibleSearchUiEvent.QueryChanged -> updateState { it.copy(query = event.text) }
            is BibleSearchUiEvent.SearchSettingsChanged -> updateState { it.copy(settings = event.settings) }
            is BibleSearchUiEvent.SearchingAllWordHighlightColorsChanged -> updateState { it.copy(searchingAllWordHighlightColors = event.enabled) }
            is BibleSearchUiEvent.SearchingAllWordUnderlineColorsChanged -> updateState { it.copy(searchingAllWordUnderlineColors = event.enabled) }
            is BibleSearchUiEvent.SearchingAllWordUnderlineTypesChanged -> updateState { it.copy(searchingAllWordUnderlineTypes = event.enabled) }
            is BibleSearchUiEvent.SearchingUnderlineColorAndStyleTogetherChanged -> updateState { it.copy(searchingUnderlineColorAndStyleTogether = event.enabled) }
            is BibleSearchUiEvent.SearchWordHighlightColorIndexesChanged -> updateState { it.copy(searchWordHighlightColorIndexes = event.indexes) }
            is BibleSearchUiEvent.SearchWordUnderlineColorIndexesChanged -> updateState { it.copy(searchWordUnderlineColorIndexes = event.indexes) }
            is BibleSearchUiEvent.SearchWordUnderlineTypeIndexesChanged -> updateState { it.copy(searchWordUnderlineTypeIndexes = event.indexes) }
            is BibleSearchUiEvent.ScrollIndexChanged -> updateState { it.copy(scrollIndex = event.index) }
            is BibleSearchUiEvent.CopyingOnClickChanged -> updateState { it.copy(copyingOnClickMode = event.mode, copyingOnClickExcludedAbbreviations = emptySet()) }
            BibleSearchUiEvent.OpenSearchPanel -> updateState { it.copy(isSearchPanelOpen = true) }
            BibleSearchUiEvent.CloseSearchPanel -> updateState { it.copy(isSearchPanelOpen = false) }
            // Search and Stop only flip the running and stop-request flags in opposite directions;
            // nothing in this class starts or cancels the search work itself.
            BibleSearchUiEvent.Search -> updateState { it.copy(isStopRequested = false, isSearchRunning = true) }
            BibleSearchUiEvent.Stop -> updateState { it.copy(isStopRequested = true, isSearchRunning = false) }
            BibleSearchUiEvent.ShowHistory -> updateState { it.copy(isHistoryVisible = true) }
            BibleSearchUiEvent.HideHistory -> updateState { it.copy(isHistoryVisible = false) }
            // Clearing resets the query to an empty string and the results to an empty list and
            // hides history, but it keeps the settings and the module selection.
            BibleSearchUiEvent.ClearSearchResults -> updateState { it.copy(query = "", results = emptyList(), isHistoryVisible = false) }
            is BibleSearchUiEvent.HistoryItemSelected -> updateState { it.copy(query = event.query, isHistoryVisible = false) }
            // Selecting the mode only switches to CURRENT, while CurrentModuleSelected below also
            // stores which module's abbreviation is current.
            BibleSearchUiEvent.CurrentModuleModeSelected -> updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT) }
            is BibleSearchUiEvent.CurrentModuleSelected -> {
                updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.CURRENT, currentModuleAbbreviation = event.abbreviation) }
            }
            BibleSearchUiEvent.SelectedModulesModeSelected -> updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED) }
            // Opening the dialog also forces SELECTED mode, so that mode stays in place even when
            // the dialog is later dismissed without confirming.
            BibleSearchUiEvent.OpenModuleSelection -> updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED, isModuleSelectionDialogVisible = true) }
            BibleSearchUiEvent.DismissModuleSelection -> updateState { it.copy(isModuleSelectionDialogVisible = false) }
            is BibleSearchUiEvent.SelectedModulesConfirmed -> {
                // The confirmed value is a set of excluded abbreviations, so the selection is
                // stored as what to leave out rather than what to include.
                updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SELECTED, excludedAbbreviations = event.excludedAbbreviations, isModuleSelectionDialogVisible = false) }
            }
            BibleSearchUiEvent.BookSetModeSelected -> updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET) }
            // Like the module dialog, opening the selector forces SET mode before any set is
            // chosen.
            BibleSearchUiEvent.OpenBookSetSelector -> updateState { it.copy(moduleSelectionMode = ModuleSelectionForSearchMode.SET, isBookSetSelectorOpen = true) }
            BibleSearchUiEvent.DismissBookSetSelector -> updateState { it.copy(isBookSetSelectorOpen = false) }
            // bookSetSelectionFlowStart records whether the set selection began from the selector
            // or individually, and FinishBookSetSelection resets it to null once the flow ends.
            BibleSearchUiEvent.StartBookSetSelectionFromSelector -> updateState { it.copy(bookSetSelectionFlowStart = BookSetSelectionFlowStart.SELECTOR) }
            BibleSearchUiEvent.StartIndividualBookSetSelection -> updateState { it.copy(bookSetSelectionFlowStart = BookSetSelectionFlowStart.INDIVIDUAL) }
            BibleSearchUiEvent.FinishBookSetSelection -> updateState { it.copy(bookSetSelectionFlowStart = null) }
            else -> Unit
        }
    }

}
