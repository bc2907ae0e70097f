/*
 * Draws a dialog for searching text across dictionary modules. What it shows comes from a
 * DictionarySearchState snapshot, and it reports user actions back as DictionarySearchUiEvent
 * values through onEvent. Apart from the results list's measured height and scroll position, it
 * keeps no search data of its own. The layout stacks module-scope selection, the query and search
 * controls with an accent-insensitive checkbox, and a results area that switches between a
 * progress view, an empty message and a lazy list. Each hit is drawn by DictionarySearchHitRow,
 * which works out selection, expansion and tap handling from whether the row's index is in the
 * state's index sets.
 */
package ua.fenvovan.mp.feature.dictionary.search

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SearchFieldFontStyle
import ua.fenvovan.mp.common.ui.control.withForegroundOnlySearchMatches
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.input.HideSoftwareKeyboardOnScroll
import ua.fenvovan.mp.common.ui.input.hideSoftwareKeyboardOnTap
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsItemLongPress
import ua.fenvovan.mp.feature.module.search.ExpandableSearchResultItem
import ua.fenvovan.mp.feature.module.search.ModuleSelectionForSearch
import ua.fenvovan.mp.feature.module.search.SearchTaskControls
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_search_ignoring_accents
import ua.fenvovan.mp.shared.generated.resources.dictionaries_search_empty
import ua.fenvovan.mp.shared.generated.resources.dictionaries_search_no_results_yet
import ua.fenvovan.mp.shared.generated.resources.label_searching_in_dictionaries
import ua.fenvovan.mp.shared.generated.resources.title_search_in_dictionaries
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_show_descriptions

/**
 * Dictionary content search dialog.
 */
@Composable
fun DictionarySearchScreen(
    hostSize: IntSize,
    state: DictionarySearchState,
    onEvent: (DictionarySearchUiEvent) -> Unit,
    onDismiss: () -> Unit
) {
    // The colours are read once here and shared by the header checkbox label, the progress label
    // and the results text.
    val colors = interfaceStyleColors()
    // Both ways out, the scaffold's own dismissal and the header's close action, send CancelSearch
    // before calling onDismiss, so closing the dialog by either route emits the cancel event
    // first.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            onEvent(DictionarySearchUiEvent.CancelSearch)
            onDismiss()
        },
        contentPadding = PaddingValues(bottom = windowMarginDp()),
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.title_search_in_dictionaries),
                onDismiss = {
                    onEvent(DictionarySearchUiEvent.CancelSearch)
                    onDismiss()
                },
                actions = {
                    DialogActionsOverflowMenu(
                        actions = listOf(
                            DialogOverflowAction(
                                id = "show_descriptions",
                                label = Res.string.verses_in_different_modules_show_descriptions,
                                checked = state.showingModuleDescriptions
                            )
                        ),
                        onActionClick = { actionId ->
                            if (actionId == "show_descriptions") {
                                // The overflow menu reports clicks only by string id. The id
                                // checked here must match the id given to DialogOverflowAction
                                // above, or the toggle click is silently ignored.
                                onEvent(DictionarySearchUiEvent.ToggleShowModuleDescriptions)
                            }
                        }
                    )
                },
                contentPadding = dialogTitleHeaderPadding()
            )
        }
    ) {
        // The column fills the dialog, so the weighted results Box below gets whatever height
        // remains after the module selection and the search controls.
        Column(modifier = Modifier.fillMaxSize()) {
            // Module selection is disabled while searchInProgress is true, so the searched module
            // scope can't be changed from here during a running search.
            ModuleSelectionForSearch(
                mode = state.moduleSelectionMode,
                currentModuleAbbreviation = state.currentModuleAbbreviation,
                availableModules = state.availableModules,
                modulesBeingSearched = state.modulesBeingSearched,
                selectedModuleSetName = state.selectedModuleSetName,
                onModeCurrent = { onEvent(DictionarySearchUiEvent.SelectCurrentModuleMode) },
                onCurrentModuleSelected = { onEvent(DictionarySearchUiEvent.CurrentModuleSelected(it)) },
                onModeSelected = { onEvent(DictionarySearchUiEvent.SelectSelectedModuleMode) },
                onOpenSelectedModules = { onEvent(DictionarySearchUiEvent.OpenSelectedModulesPicker) },
                onModeSet = { onEvent(DictionarySearchUiEvent.SelectSetModuleMode) },
                onOpenModuleSet = { onEvent(DictionarySearchUiEvent.OpenModuleSetManager) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceXs, bottom = UiDimensions.spaceSm),
                enabled = !state.searchInProgress
            )
            // countText is the number of hits loaded so far, not a grand total, so it grows after
            // each LoadMore. selectedCount comes from the size of selectedIndexes. A share click
            // and a share long click both send ShareSelected.
            SearchTaskControls(
                queryText = state.queryText,
                onQueryChange = { onEvent(DictionarySearchUiEvent.QueryChanged(it)) },
                searchInProgress = state.searchInProgress,
                searchEnabled = state.canPressSearchButton(),
                onSearch = { onEvent(DictionarySearchUiEvent.Search) },
                showSearchHistory = state.showSearchHistory,
                searchHistory = state.searchHistory,
                onOpenSearchHistory = { onEvent(DictionarySearchUiEvent.OpenSearchHistory) },
                onCloseSearchHistory = { onEvent(DictionarySearchUiEvent.CloseSearchHistory) },
                onHistoryItemSelected = { onEvent(DictionarySearchUiEvent.HistoryItemSelected(it)) },
                onClearSearchHistory = {
                    onEvent(DictionarySearchUiEvent.ClearSearchHistory)
                },
                copyingOnClick = state.copyingOnClick,
                selectedCount = state.selectedIndexes.size,
                onCopyingOnClickChanged = { onEvent(DictionarySearchUiEvent.CopyingOnClickChanged(it)) },
                onCopyLongClick = { onEvent(DictionarySearchUiEvent.CopyCheckboxLongClick) },
                itemLongPress = FoundItemsItemLongPress.SELECT_AND_COPY,
                onShareLongClick = { onEvent(DictionarySearchUiEvent.ShareSelected) },
                onShareClick = { onEvent(DictionarySearchUiEvent.ShareSelected) },
                countText = state.hits.size.toString(),
                canLoadMore = state.canLoadMore,
                onLoadMore = { onEvent(DictionarySearchUiEvent.LoadMore) },
                queryFontStyle = SearchFieldFontStyle.Interface,
                contextControls = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = UiDimensions.spaceXs),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Like module selection, the accent option is locked while a search runs,
                        // so it can't be changed from here mid-search.
                        Checkbox(
                            checked = state.ignoreAccents,
                            onCheckedChange = { onEvent(DictionarySearchUiEvent.IgnoreAccentsChanged(it)) },
                            enabled = !state.searchInProgress
                        )
                        Text(
                            text = stringResource(Res.string.check_box_search_ignoring_accents),
                            color = colors.foreground,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            )
            // weight(1f) gives this Box the remaining column height. The tap modifier is attached
            // only while there are no hits; once hits exist, the plain Modifier is used.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (state.hits.isEmpty()) {
                            Modifier.hideSoftwareKeyboardOnTap()
                        } else {
                            Modifier
                        }
                    )
            ) {
                // Branch order matters here. The progress view needs both a running search and no
                // hits, so as soon as the first hits arrive the list replaces it, even while the
                // search continues. For example, searchInProgress = true with 3 hits falls through
                // to the list branch.
                when {
                    state.searchInProgress && state.hits.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = dialogHorizontalPadding()),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(Res.string.label_searching_in_dictionaries),
                                color = colors.foreground
                            )
                            // Progress is passed as a lambda and clamped to 0..1, so a value of
                            // 1.2 draws as a full bar and -0.1 as an empty one.
                            LinearProgressIndicator(
                                progress = { state.progress.coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = UiDimensions.spaceDense)
                            )
                        }
                    }
                    // This branch is reached only when no search is running and there are no hits.
                    // hasCompletedSearch decides whether the message means "nothing found" or "not
                    // searched yet".
                    state.hits.isEmpty() -> {
                        EmptyListMessage(
                            stringResource(
                                if (state.hasCompletedSearch) {
                                    // This message is shown after a completed search that returned
                                    // no hits.
                                    Res.string.dictionaries_search_empty
                                } else {
                                    Res.string.dictionaries_search_no_results_yet
                                }
                            ),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = dialogHorizontalPadding())
                        )
                    }
                    else -> {
                        // The height lives inside this branch, so it drops back to 0 whenever the
                        // branch leaves composition (for example, hits becoming empty). It is set
                        // again by onSizeChanged after the list's first layout, which means rows
                        // may briefly receive 0.
                        var listHeightPx by remember { mutableIntStateOf(0) }
                        val listState = rememberLazyListState()
                        // The same listState is passed to the keyboard helper, the LazyColumn and
                        // the scroll bar, so all three follow one scroll position. Because it is
                        // remembered in this branch, the scroll position is also reset when the
                        // branch is left.
                        HideSoftwareKeyboardOnScroll(listState)
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .onSizeChanged { listHeightPx = it.height },
                            state = listState
                        ) {
                            // Items carry no key, so a row's identity is its position.
                            // selectedIndexes and expandedIndexes refer to positions in state.hits
                            // and must be kept in step with it if the hits are reordered or
                            // replaced.
                            itemsIndexed(state.hits) { index, hit ->
                                DictionarySearchHitRow(
                                    index = index,
                                    hit = hit,
                                    state = state,
                                    listHeightPx = listHeightPx,
                                    onEvent = onEvent
                                )
                            }
                        }
                        // The scroll bar is placed after the LazyColumn in the same Box, so it is
                        // drawn on top of the list.
                        LazyListScrollBar(listState)
                    }
                }
            }
        }
    }
}

/**
 * Draws one hit. Its selection highlight, expanded state and click handling all come from whether
 * the row's index is in the state's index sets. Every action is sent back as an index-carrying
 * event, and the row keeps no state of its own.
 */
@Composable
private fun DictionarySearchHitRow(
    index: Int,
    hit: DictionarySearchHit,
    state: DictionarySearchState,
    listHeightPx: Int,
    onEvent: (DictionarySearchUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Selection and expansion are looked up by list position, matching the index that itemsIndexed
    // supplies.
    val selected = state.selectedIndexes.contains(index)
    val expanded = state.expandedIndexes.contains(index)
    // An entry is expandable only when its full text differs from its topic. If fullPlainText
    // equals topic (for example, both are "Abba"), there is nothing more to show, so neither the
    // expand control nor the snippet appears.
    val hasExpandableBody = hit.fullPlainText != hit.topic
    // Taps are enabled only in copy-on-click mode or while some row is already selected. Otherwise
    // the row gets no clickable modifier, so neither ItemClicked nor ItemLongClicked can be sent
    // from the row.
    val itemTapEnabled =
        state.copyingOnClick != null || state.selectedIndexes.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selected) {
                    // The background comes before the click modifier and the padding in the chain,
                    // so the selection highlight covers the padded area as well.
                    Modifier.background(colors.selectionBackground)
                } else {
                    Modifier
                }
            )
            .then(
                if (itemTapEnabled) {
                    // A click and a long click on the same row send different events carrying the
                    // same index.
                    Modifier.combinedClickable(
                        onClick = { onEvent(DictionarySearchUiEvent.ItemClicked(index)) },
                        onLongClick = { onEvent(DictionarySearchUiEvent.ItemLongClicked(index)) }
                    )
                } else {
                    Modifier
                }
            )
            .padding(dialogListItemPadding())
    ) {
        ExpandableSearchResultItem(
            expanded = expanded,
            onToggleExpanded = { onEvent(DictionarySearchUiEvent.ToggleExpanded(index)) },
            showExpandControl = hasExpandableBody,
            listHeightPx = listHeightPx,
            header = {
                Column(modifier = Modifier.weight(1f)) {
                    // The module abbreviation and topic are joined by two spaces on a single line,
                    // and a long topic is cut off with an ellipsis rather than wrapping.
                    Text(
                        text = "${hit.moduleAbbreviation}  ${hit.topic}",
                        color = colors.foreground,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The description line appears only when descriptions are toggled on and the
                    // hit's description has non-blank text. A blank description leaves the header
                    // at one line even with the toggle on.
                    if (state.showingModuleDescriptions && hit.moduleDescription.isNotBlank()) {
                        Text(
                            text = hit.moduleDescription,
                            color = colors.ancillaryText,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            },
            expandedContent = {
                Text(
                    text = hit.fullPlainText.withForegroundOnlySearchMatches(
                        query = state.queryText,
                        matchColor = colors.selectionForeground,
                        nonMatchColor = colors.foreground,
                        matchFontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier.padding(top = UiDimensions.spaceXs),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        )
        // Collapsed entries with a longer body show the matching snippet instead
        if (!expanded && hasExpandableBody) {
            // The snippet uses the same match highlighting as the expanded full text, so switching
            // between the two keeps the query styling consistent. The snippet is hidden once the
            // full text is expanded, which avoids showing the matching passage twice.
            Text(
                text = hit.snippet.withForegroundOnlySearchMatches(
                    query = state.queryText,
                    matchColor = colors.selectionForeground,
                    nonMatchColor = colors.foreground,
                    matchFontWeight = FontWeight.Bold
                ),
                modifier = Modifier.padding(top = UiDimensions.spaceXs),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
