package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Places the search controls beside the results pane in landscape and above it in portrait.
@Composable
internal fun ColumnScope.BibleSearchScreenContent(
    landscape: Boolean,
    state: BibleSearchState,
    windowCurrentModuleAbbreviation: String,
    onEvent: (BibleSearchEvent) -> Unit,
    searchControls: @Composable () -> Unit,
) {
    if (landscape) {
        Row(modifier = Modifier.fillMaxSize()) {
            // Both branches pass identical state and events to ResultsPane, so a change to one
            // call must be made in the other.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
            ) {
                searchControls()
            }
            ResultsPane(
                modifier = Modifier.weight(1f),
                displayedVerses = state.displayedVerses,
                searchInProgress = state.searchInProgress,
                hasCompletedSearch = state.hasCompletedSearch,
                searchFailureMessage = state.searchFailureMessage,
                copyingOnClick = state.copyingOnClick,
                selectedIndexes = state.selectedIndexes,
                moduleAbbreviation = windowCurrentModuleAbbreviation,
                listTopIndex = state.listTopIndex,
                onItemClick = { onEvent(BibleSearchEvent.ItemClicked(it)) },
                onItemLongClick = { index, selectionAction, useCurrentModule ->
                    onEvent(BibleSearchEvent.ItemLongClicked(index, selectionAction, useCurrentModule))
                },
            )
        }
    } else {
        Column(modifier = Modifier.fillMaxSize()) {
            searchControls()
            // Weight 1f gives the results whatever height remains after the unweighted controls
            // above are measured. The controls do not scroll here, so they always keep their full
            // height.
            ResultsPane(
                modifier = Modifier.weight(1f),
                displayedVerses = state.displayedVerses,
                searchInProgress = state.searchInProgress,
                hasCompletedSearch = state.hasCompletedSearch,
                searchFailureMessage = state.searchFailureMessage,
                copyingOnClick = state.copyingOnClick,
                selectedIndexes = state.selectedIndexes,
                moduleAbbreviation = windowCurrentModuleAbbreviation,
                listTopIndex = state.listTopIndex,
                onItemClick = { onEvent(BibleSearchEvent.ItemClicked(it)) },
                onItemLongClick = { index, selectionAction, useCurrentModule ->
                    onEvent(BibleSearchEvent.ItemLongClicked(index, selectionAction, useCurrentModule))
                },
            )
        }
    }
}
