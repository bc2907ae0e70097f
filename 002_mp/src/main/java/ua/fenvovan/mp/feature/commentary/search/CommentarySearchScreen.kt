/*
 * Renders the commentary search dialog purely from a CommentarySearchState and reports every user
 * action as a CommentarySearchUiEvent through onEvent, keeping only list scroll state and measured
 * list height locally. CommentarySearchScreen stacks a title header with an overflow toggle,
 * module selection, the shared query and copy/share controls with an accent checkbox, and a result
 * area that fills the remaining height. The result area chooses between a progress view, an empty
 * message and a lazy list. Each list entry is drawn by CommentarySearchHitRow, which looks up
 * selection and expansion by the hit's position in state.hits. Both ways of closing the dialog
 * send CancelSearch before calling onDismiss.
 */
package ua.fenvovan.mp.feature.commentary.search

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
import ua.fenvovan.mp.shared.generated.resources.commentaries_search_empty
import ua.fenvovan.mp.shared.generated.resources.commentaries_search_no_results_yet
import ua.fenvovan.mp.shared.generated.resources.label_searching_in_commentaries
import ua.fenvovan.mp.shared.generated.resources.title_search_in_commentaries
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_show_descriptions

/**
 * Commentary search dialog: module selection, shared search controls, a progress indicator and a
 * "show module descriptions" overflow action in the title bar. Hits expand to their full text.
 */
@Composable
@Suppress("LongMethod")
fun CommentarySearchScreen(
    hostSize: IntSize,
    state: CommentarySearchState,
    onEvent: (CommentarySearchUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()

    // CancelSearch is sent before onDismiss so a running search is told to stop before the host
    // removes the dialog; the header close button below repeats the same pair.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            onEvent(CommentarySearchUiEvent.CancelSearch)
            onDismiss()
        },
        contentPadding = PaddingValues(bottom = windowMarginDp()),
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.title_search_in_commentaries),
                onDismiss = {
                    onEvent(CommentarySearchUiEvent.CancelSearch)
                    onDismiss()
                },
                contentPadding = dialogTitleHeaderPadding(bottom = 0.dp),
                actions = {
                    DialogActionsOverflowMenu(
                        actions = listOf(
                            DialogOverflowAction(
                                id = "show_descriptions",
                                label = Res.string.verses_in_different_modules_show_descriptions,
                                checked = state.showingModuleDescriptions,
                            ),
                        ),
                        onActionClick = { id ->
                            if (id == "show_descriptions") {
                                // The id compared here must equal the id given to
                                // DialogOverflowAction above, otherwise the menu item does
                                // nothing; the checkmark comes from
                                // state.showingModuleDescriptions, so it only changes once the
                                // event updates state.
                                onEvent(CommentarySearchUiEvent.ToggleShowModuleDescriptions)
                            }
                        },
                    )
                },
            )
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Module selection is disabled while a search runs, so the modules being searched
            // cannot change mid-search.
            ModuleSelectionForSearch(
                mode = state.moduleSelectionMode,
                currentModuleAbbreviation = state.currentModuleAbbreviation,
                availableModules = state.availableModules,
                modulesBeingSearched = state.modulesBeingSearched,
                selectedModuleSetName = state.selectedModuleSetName,
                onModeCurrent = { onEvent(CommentarySearchUiEvent.SelectCurrentModuleMode) },
                onCurrentModuleSelected = { onEvent(CommentarySearchUiEvent.CurrentModuleSelected(it)) },
                onModeSelected = { onEvent(CommentarySearchUiEvent.SelectSelectedModuleMode) },
                onOpenSelectedModules = { onEvent(CommentarySearchUiEvent.OpenSelectedModulesPicker) },
                onModeSet = { onEvent(CommentarySearchUiEvent.SelectSetModuleMode) },
                onOpenModuleSet = { onEvent(CommentarySearchUiEvent.OpenModuleSetManager) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceXs, bottom = UiDimensions.spaceSm),
                enabled = !state.searchInProgress,
            )

            // countText is the number of hits currently loaded, so it grows as LoadMore pages
            // arrive rather than showing a total. Both a tap and a long press on share send the
            // same ShareSelected event, and selectedCount tells the controls how many rows are
            // selected for copying or sharing.
            SearchTaskControls(
                queryText = state.queryText,
                onQueryChange = { onEvent(CommentarySearchUiEvent.QueryChanged(it)) },
                searchInProgress = state.searchInProgress,
                searchEnabled = state.canPressSearchButton(),
                onSearch = { onEvent(CommentarySearchUiEvent.Search) },
                showSearchHistory = state.showSearchHistory,
                searchHistory = state.searchHistory,
                onOpenSearchHistory = { onEvent(CommentarySearchUiEvent.OpenSearchHistory) },
                onCloseSearchHistory = { onEvent(CommentarySearchUiEvent.CloseSearchHistory) },
                onHistoryItemSelected = { onEvent(CommentarySearchUiEvent.HistoryItemSelected(it)) },
                onClearSearchHistory = { onEvent(CommentarySearchUiEvent.ClearSearchHistory) },
                copyingOnClick = state.copyingOnClick,
                selectedCount = state.selectedIndexes.size,
                onCopyingOnClickChanged = { onEvent(CommentarySearchUiEvent.CopyingOnClickChanged(it)) },
                onCopyLongClick = { onEvent(CommentarySearchUiEvent.CopyCheckboxLongClick) },
                itemLongPress = FoundItemsItemLongPress.SELECT_AND_COPY,
                onShareClick = { onEvent(CommentarySearchUiEvent.ShareSelected) },
                onShareLongClick = { onEvent(CommentarySearchUiEvent.ShareSelected) },
                countText = state.hits.size.toString(),
                canLoadMore = state.canLoadMore,
                onLoadMore = { onEvent(CommentarySearchUiEvent.LoadMore) },
                queryFontStyle = SearchFieldFontStyle.Interface,
                contextControls = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = UiDimensions.spaceXs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Like module selection, the accent option is locked while searching; only
                        // the box toggles it, since the label Text next to it has no click
                        // handler.
                        Checkbox(
                            checked = state.ignoreAccents,
                            onCheckedChange = {
                                onEvent(CommentarySearchUiEvent.IgnoreAccentsChanged(it))
                            },
                            enabled = !state.searchInProgress,
                        )
                        Text(
                            text = stringResource(Res.string.check_box_search_ignoring_accents),
                            color = colors.foreground,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                },
            )

            // weight(1f) gives the result area whatever height the controls above leave. Tapping
            // hides the keyboard only while the list is empty; with hits present the rows take the
            // taps and scrolling hides the keyboard instead.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (state.hits.isEmpty()) Modifier.hideSoftwareKeyboardOnTap()
                        else Modifier,
                    ),
            ) {
                // The three branches are checked in order: no hits yet during a search shows
                // progress, no hits otherwise shows a message, and any hits show the list, so once
                // the first hit arrives mid-search the list replaces the progress view.
                if (state.searchInProgress && state.hits.isEmpty()) {
                    Column(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = dialogHorizontalPadding()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(Res.string.label_searching_in_commentaries),
                            color = colors.foreground,
                        )
                        // Progress is clamped to the 0..1 range the indicator accepts, e.g. 1.2
                        // draws a full bar and -0.1 an empty one.
                        LinearProgressIndicator(
                            progress = { state.progress.coerceIn(0f, 1f) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = UiDimensions.spaceDense),
                        )
                    }
                } else if (state.hits.isEmpty()) {
                    // hasCompletedSearch separates a finished search that found nothing from the
                    // state before any search has finished.
                    EmptyListMessage(
                        text = stringResource(
                            if (state.hasCompletedSearch) {
                                Res.string.commentaries_search_empty
                            } else {
                                Res.string.commentaries_search_no_results_yet
                            },
                        ),
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(horizontal = dialogHorizontalPadding()),
                    )
                } else {
                    // This state lives inside the hits branch, so it restarts at 0 whenever the
                    // list leaves composition (hits become empty) and stays 0 until onSizeChanged
                    // reports the first measured height; rows pass it on to
                    // ExpandableSearchResultItem.
                    var listHeightPx by remember { mutableIntStateOf(0) }
                    val listState = rememberLazyListState()
                    // Shares listState with the list so scrolling the results hides the software
                    // keyboard.
                    HideSoftwareKeyboardOnScroll(listState)
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .onSizeChanged { listHeightPx = it.height },
                    ) {
                        // Items carry no explicit key, so each row's index is its position in
                        // state.hits; selectedIndexes and expandedIndexes are matched against that
                        // position, which means the marks follow positions if the list contents
                        // change.
                        itemsIndexed(
                            items = state.hits,
                        ) { index, hit ->
                            CommentarySearchHitRow(
                                index = index,
                                hit = hit,
                                state = state,
                                listHeightPx = listHeightPx,
                                onEvent = onEvent,
                            )
                        }
                    }
                    // Drawn after the list inside the same Box, so it sits on top of it and tracks
                    // the same listState.
                    LazyListScrollBar(state = listState)
                }
            }
        }
    }
}

/**
 * Draws one hit: its background shows selection, taps and long presses become ItemClicked and
 * ItemLongClicked events when tapping is enabled, the header holds the reference and optional
 * module description, and the body shows either the highlighted snippet or the highlighted full
 * text depending on expansion.
 */
@Composable
@Suppress("LongParameterList")
private fun CommentarySearchHitRow(
    index: Int,
    hit: CommentarySearchHit,
    state: CommentarySearchState,
    listHeightPx: Int,
    onEvent: (CommentarySearchUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    val selected = index in state.selectedIndexes
    val expanded = index in state.expandedIndexes
    // Row taps are enabled only when copy-on-click is set or something is already selected; e.g.
    // copyingOnClick null with two rows selected still allows taps so the selection can keep
    // changing, while with neither the row itself ignores taps and only the expand toggle reacts.
    val itemTapEnabled = state.copyingOnClick != null || state.selectedIndexes.isNotEmpty()

    // Background and clickable come before padding, so the selection highlight and the tap target
    // both cover the padded area of the row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(colors.selectionBackground) else Modifier)
            .then(
                if (itemTapEnabled) {
                    Modifier.combinedClickable(
                        onClick = { onEvent(CommentarySearchUiEvent.ItemClicked(index)) },
                        onLongClick = { onEvent(CommentarySearchUiEvent.ItemLongClicked(index)) },
                    )
                } else {
                    Modifier
                },
            )
            .padding(dialogListItemPadding()),
    ) {
        // The header stays visible in both states, while the trailing block with the full text is
        // shown by ExpandableSearchResultItem according to expanded; listHeightPx is handed
        // through with the current measured list height.
        ExpandableSearchResultItem(
            expanded = expanded,
            onToggleExpanded = { onEvent(CommentarySearchUiEvent.ToggleExpanded(index)) },
            header = {
                Column(modifier = Modifier.weight(1f)) {
                    // Two spaces separate the module abbreviation from the reference, and the line
                    // is cut with an ellipsis so long references never wrap the header.
                    Text(
                        text = "${hit.moduleAbbreviation}  ${hit.referenceLabel}",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.foreground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The description line appears only when the overflow toggle is on and the
                    // module actually has a non-blank description, so toggling adds no empty
                    // lines.
                    if (state.showingModuleDescriptions && hit.moduleDescription.isNotBlank()) {
                        Text(
                            text = hit.moduleDescription,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.ancillaryText,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            },
            listHeightPx = listHeightPx,
        ) {
            // Full hit text with the query matches emphasized.
            Text(
                text = hit.fullPlainText.withForegroundOnlySearchMatches(
                    query = state.queryText,
                    matchColor = colors.selectionForeground,
                    nonMatchColor = colors.foreground,
                    matchFontWeight = FontWeight.Bold,
                ),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = UiDimensions.spaceXs),
            )
        }
        // Snippet and full text are never shown together: an expanded row shows only the full
        // text. Both highlight against the current state.queryText, so editing the query
        // re-highlights existing hits at once, before any new search runs.
        if (!expanded) {
            // Collapsed rows show the snippet with the query matches emphasized.
            Text(
                text = hit.snippet.withForegroundOnlySearchMatches(
                    query = state.queryText,
                    matchColor = colors.selectionForeground,
                    nonMatchColor = colors.foreground,
                    matchFontWeight = FontWeight.Bold,
                ),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = UiDimensions.spaceXs),
            )
        }
    }
}
