package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.input.HideSoftwareKeyboardOnScroll
import ua.fenvovan.mp.common.ui.input.hideSoftwareKeyboardOnTap
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_empty
import ua.fenvovan.mp.shared.generated.resources.bible_search_failed
import ua.fenvovan.mp.shared.generated.resources.bible_search_no_results_yet

// The search results pane: a box that shows a progress indicator, an empty-state
// message, or the scrollable list of verses, and an effect that reports the first
// visible index.
@Composable
private fun ResultsPane(
    modifier: Modifier,
    verses: List<BibleSearchDisplayedVerse>,
    searchInProgress: Boolean,
    hasCompletedSearch: Boolean,
    searchFailureMessage: String?,
    copyingOnClick: Boolean?,
    selectedIndexes: Set<Int>,
    currentModuleAbbreviation: String,
    initialScrollIndex: Int,
    onScrollIndexChanged: (Int) -> Unit,
    onItemClick: (Int, Boolean, Boolean) -> Unit,
) {
    val palette = interfaceStyleColors()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (verses.isEmpty()) Modifier.hideSoftwareKeyboardOnTap() else Modifier,
            ),
    ) {
        when {
            // The spinner shows only while nothing has arrived yet. Once verses exist, the list is
            // shown even if the search is still running.
            searchInProgress && verses.isEmpty() -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }

            verses.isEmpty() -> {
                val emptyMessage = when {
                    // A failure outranks the other empty states. A blank failure text falls back
                    // to the generic message.
                    searchFailureMessage != null ->
                        searchFailureMessage.ifBlank { stringResource(Res.string.bible_search_failed) }

                    // This separates a finished search with no hits from a search not yet run.
                    hasCompletedSearch -> stringResource(Res.string.bible_search_empty)
                    else -> stringResource(Res.string.bible_search_no_results_yet)
                }
                EmptyListMessage(
                    message = emptyMessage,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(dialogHorizontalPadding()),
                )
            }

            else -> {
                // Clamps the saved index to the list bounds, so a stale position from a longer
                // result set cannot overshoot: a saved 40 with 12 verses starts at 11. The initial
                // index is read only when the state is first created.
                val listState = rememberLazyListState(
                    initialFirstVisibleItemIndex = initialScrollIndex.coerceIn(0, (verses.size - 1).coerceAtLeast(0)),
                )
                HideSoftwareKeyboardOnScroll(listState)
                // Keyed on the first visible index, so this reruns whenever the top item changes,
                // and once on entry. It reports the position the caller can later pass back as
                // initialScrollIndex.
                LaunchedEffect(listState.firstVisibleItemIndex) {
                    onScrollIndexChanged(listState.firstVisibleItemIndex)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    resultsPaneListContent(verses, selectedIndexes, copyingOnClick, currentModuleAbbreviation, onItemClick, this)
                }
                LazyListScrollBar(
                    listState = listState,
                )
            }
        }
    }
}
