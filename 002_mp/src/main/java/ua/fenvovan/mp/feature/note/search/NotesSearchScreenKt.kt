/*
 * Renders the notes search dialog entirely from a NotesSearchUiState and reports every user action
 * as a NotesSearchUiEvent through onEvent, without changing any search state itself.
 * NotesSearchScreen stacks a scope bar (folder label and nested-folders option), the shared search
 * controls and a result area that switches between a progress view, a prompt, a not-found message
 * and the hit list, whose rows are drawn by NotesSearchHitRow. A separate folder picker dialog
 * appears whenever the state carries a folderSelectDialog, and its actions also go back through
 * onEvent. The only state kept here is the measured list height and the scroll positions;
 * selection, expansion and copy mode all come from the state.
 */
package ua.fenvovan.mp.feature.note.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SearchFieldFontStyle
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.withForegroundOnlySearchMatches
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.input.HideSoftwareKeyboardOnScroll
import ua.fenvovan.mp.common.ui.input.hideSoftwareKeyboardOnTap
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.note.NoteSearchHit
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsItemLongPress
import ua.fenvovan.mp.feature.module.search.ExpandableSearchResultItem
import ua.fenvovan.mp.feature.module.search.SearchTaskControls
import ua.fenvovan.mp.feature.note.selection.NotesFolderBrowserBar
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.check_box_including_nested_folders
import ua.fenvovan.mp.shared.generated.resources.message_search_in_notes_not_found
import ua.fenvovan.mp.shared.generated.resources.notes_search_empty_query
import ua.fenvovan.mp.shared.generated.resources.notes_search_no_results_yet
import ua.fenvovan.mp.shared.generated.resources.notes_search_select_folder_title
import ua.fenvovan.mp.shared.generated.resources.title_search_in_notes

/**
 * Top-level dialog for searching notes; the caller owns the state and must feed back a new
 * NotesSearchUiState after handling each event, because nothing here updates the screen on its
 * own.
 */
@Composable
fun NotesSearchScreen(
    hostSize: IntSize,
    state: NotesSearchUiState,
    onEvent: (NotesSearchUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val interfaceColors = interfaceStyleColors()
    // Trimmed once and reused for the search-button enable check and the not-found message, so a
    // query of only spaces counts as empty and leaves Search disabled.
    val queryTrimmed = state.queryText.trim()

    // Both dismiss paths, the scaffold's and the header close, send CancelSearch before calling
    // onDismiss, so a running search is stopped whenever the dialog is closed.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            onEvent(NotesSearchUiEvent.CancelSearch)
            onDismiss()
        },
        contentPadding = PaddingValues(bottom = windowMarginDp()),
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.title_search_in_notes),
                onDismiss = {
                    onEvent(NotesSearchUiEvent.CancelSearch)
                    onDismiss()
                },
                contentPadding = dialogTitleHeaderPadding(bottom = 0.dp),
            )
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The scope bar is disabled while a search runs, so the folder and the nested-folders
            // option cannot change under a search already in progress.
            NotesSearchScopeBar(
                folderPathLabel = state.folderPathLabel,
                showNested = state.showNested,
                enabled = !state.searchInProgress,
                onShowNestedChanged = { onEvent(NotesSearchUiEvent.ShowNestedChanged(it)) },
                onSelectFolder = { onEvent(NotesSearchUiEvent.OpenFolderSelect) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(
                        top = UiDimensions.spaceXs,
                        bottom = UiDimensions.spaceSm,
                    ),
            )

            // searchEnabled stays true during a search so the same button works as Cancel, and
            // onSearch chooses CancelSearch or Search from searchInProgress. countText shows only
            // the number of hits loaded so far, with LoadMore fetching more while canLoadMore is
            // true. A long press on Share sends the same event as a tap.
            SearchTaskControls(
                queryText = state.queryText,
                onQueryChange = { onEvent(NotesSearchUiEvent.QueryChanged(it)) },
                queryFontStyle = SearchFieldFontStyle.Interface,
                searchInProgress = state.searchInProgress,
                searchEnabled = state.searchInProgress || queryTrimmed.isNotEmpty(),
                onSearch = {
                    if (state.searchInProgress) onEvent(NotesSearchUiEvent.CancelSearch)
                    else onEvent(NotesSearchUiEvent.Search)
                },
                showSearchHistory = state.showSearchHistory,
                searchHistory = state.searchHistory,
                onOpenSearchHistory = { onEvent(NotesSearchUiEvent.OpenSearchHistory) },
                onCloseSearchHistory = { onEvent(NotesSearchUiEvent.CloseSearchHistory) },
                onHistoryItemSelected = { onEvent(NotesSearchUiEvent.HistoryItemSelected(it)) },
                onClearSearchHistory = { onEvent(NotesSearchUiEvent.ClearSearchHistory) },
                copyingOnClick = state.copyingOnClick,
                onCopyingOnClickChanged = { onEvent(NotesSearchUiEvent.CopyingOnClickChanged(it)) },
                selectedCount = state.selectedIndexes.size,
                onCopyLongClick = { onEvent(NotesSearchUiEvent.CopyCheckboxLongClick) },
                itemLongPress = FoundItemsItemLongPress.SELECT_AND_COPY,
                onShareClick = { onEvent(NotesSearchUiEvent.ShareSelected) },
                onShareLongClick = { onEvent(NotesSearchUiEvent.ShareSelected) },
                countText = state.hits.size.toString(),
                canLoadMore = state.canLoadMore,
                onLoadMore = { onEvent(NotesSearchUiEvent.LoadMore) },
            )

            // Takes all height left below the controls via weight; tapping to hide the keyboard is
            // added only when there are no hits, so it is not attached over the result rows.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .then(
                        if (state.hits.isEmpty()) {
                            Modifier.hideSoftwareKeyboardOnTap()
                        } else {
                            Modifier
                        },
                    ),
            ) {
                // Branch order matters. With a search running and no hits yet, the progress view
                // wins even before hasSearched is set. With a search running and 3 hits already
                // in, the first branch fails, and if hasSearched is true the list shows those 3
                // hits while the search goes on.
                when {
                    state.searchInProgress && state.hits.isEmpty() -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = dialogHorizontalPadding()),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(Res.string.notes_search_no_results_yet),
                                color = interfaceColors.foreground,
                            )
                            LinearProgressIndicator(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = UiDimensions.spaceDense),
                            )
                        }
                    }

                    // Prompt shown before any search has been run; it is reached only when no
                    // search with zero hits is in progress.
                    !state.hasSearched -> {
                        EmptyListMessage(
                            text = stringResource(Res.string.notes_search_empty_query),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = dialogHorizontalPadding()),
                        )
                    }

                    // Reached only after a finished search with zero hits; the message is built
                    // from the trimmed query.
                    state.hits.isEmpty() -> {
                        EmptyListMessage(
                            text = stringResource(
                                Res.string.message_search_in_notes_not_found,
                                queryTrimmed,
                            ),
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = dialogHorizontalPadding()),
                        )
                    }

                    else -> {
                        // Measured height of the results list, passed on to each result row.
                        var listHeightPx by remember { mutableIntStateOf(0) }
                        // Remembered inside this branch, so when a new search empties the hits and
                        // the branch leaves composition, the scroll position is dropped and the
                        // next result list starts at the top.
                        val listState = rememberLazyListState()
                        HideSoftwareKeyboardOnScroll(listState)
                        // onSizeChanged writes the measured height into listHeightPx, which
                        // recomposes the rows with the new value; it is 0 until the first measure.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .onSizeChanged { size -> listHeightPx = size.height },
                            state = listState,
                        ) {
                            // Rows are keyed by normalized relative path, so these must be unique
                            // among hits or the lazy list fails; selection and expansion, however,
                            // are tracked by index, not by this key.
                            itemsIndexed(
                                items = state.hits,
                                key = { _, hit -> hit.path.normalizedRelativePath },
                            ) { index, hit ->
                                NotesSearchHitRow(
                                    index = index,
                                    hit = hit,
                                    state = state,
                                    listHeightPx = listHeightPx,
                                    onEvent = onEvent,
                                )
                            }
                        }
                        // Drawn after the list in the same Box so it sits on top of it, following
                        // the same listState.
                        LazyListScrollBar(
                            state = listState,
                        )
                    }
                }
            }
        }
    }

    // Shown as a sibling of the scaffold whenever the state holds folder-picker data; it goes away
    // only when the handled events clear folderSelectDialog.
    state.folderSelectDialog?.let { dialog ->
        NotesSearchFolderSelectDialog(
            dialog = dialog,
            onEvent = onEvent,
        )
    }
}

/**
 * Shows the current search folder, the nested-folders option and the folder-choice button; all
 * three follow one enabled flag.
 */
@Composable
private fun NotesSearchScopeBar(
    folderPathLabel: String,
    showNested: Boolean,
    enabled: Boolean,
    onShowNestedChanged: (Boolean) -> Unit,
    onSelectFolder: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = interfaceStyleColors()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Label and option text switch to the ancillary color when disabled, matching the
            // disabled checkbox.
            Text(
                text = folderPathLabel,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                color = if (enabled) colors.foreground else colors.ancillaryText,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = showNested,
                    onCheckedChange = onShowNestedChanged,
                    enabled = enabled,
                )
                // Tapping the label sends the negated current value, the same as tapping the
                // checkbox, and does nothing while disabled.
                Text(
                    text = stringResource(Res.string.check_box_including_nested_folders),
                    modifier = Modifier.nonFocusableCombinedClickable(
                        enabled = enabled,
                        onClick = { onShowNestedChanged(!showNested) },
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (enabled) colors.foreground else colors.ancillaryText,
                )
            }
        }
        // Sends OpenFolderSelect through onSelectFolder; the handler is expected to fill
        // folderSelectDialog in the state to show the picker.
        SecondaryActionButton(
            onClick = onSelectFolder,
            enabled = enabled,
        ) {
        }
    }
}

/**
 * One result row; whether it is selected or expanded is read from the state by its list index.
 */
@Composable
private fun NotesSearchHitRow(
    index: Int,
    hit: NoteSearchHit,
    state: NotesSearchUiState,
    listHeightPx: Int,
    onEvent: (NotesSearchUiEvent) -> Unit,
) {
    val interfaceColors = interfaceStyleColors()
    val isSelected = index in state.selectedIndexes
    val isExpanded = index in state.expandedIndexes
    val queryTrimmed = state.queryText.trim()
    // Taps and long presses are active only when a copy-on-click mode is set or at least one hit
    // is already selected; with copyingOnClick null and no selection, the row and its excerpts
    // ignore them.
    val itemTapEnabled = state.copyingOnClick != null || state.selectedIndexes.isNotEmpty()

    // Background and click handling come before the padding, so the selection color and the touch
    // area both cover the padded edges of the row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isSelected) {
                    Modifier.background(interfaceColors.selectionBackground)
                } else {
                    Modifier
                },
            )
            .then(
                if (itemTapEnabled) {
                    Modifier.combinedClickable(
                        onClick = { onEvent(NotesSearchUiEvent.ItemClicked(index)) },
                        onLongClick = { onEvent(NotesSearchUiEvent.ItemLongClicked(index)) },
                    )
                } else {
                    Modifier
                },
            )
            .padding(dialogListItemPadding()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Expansion is toggled by event only; the row's expanded look changes when the new state
        // lists this index in expandedIndexes.
        ExpandableSearchResultItem(
            expanded = isExpanded,
            onToggleExpanded = { onEvent(NotesSearchUiEvent.ToggleExpanded(index)) },
            listHeightPx = listHeightPx,
            header = {
                Text(
                    text = hit.displayPath,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = interfaceColors.foreground,
                )
            },
            expandedContent = {
                hit.excerpts.forEach { excerpt ->
                    Text(
                        text = excerpt.sentence.withForegroundOnlySearchMatches(
                            queryTrimmed,
                            interfaceColors.selectionForeground,
                            interfaceColors.foreground,
                            FontWeight.Bold,
                        ),
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(
                                if (itemTapEnabled) {
                                    // An excerpt tap sends both the row index and that excerpt's
                                    // occurrence, so the handler can tell which match in the note
                                    // was chosen; it uses the same itemTapEnabled gate as the row.
                                    Modifier.clickable(
                                        onClick = {
                                            onEvent(
                                                NotesSearchUiEvent.ExcerptClicked(
                                                    index = index,
                                                    occurrence = excerpt.occurrence,
                                                ),
                                            )
                                        },
                                    )
                                } else {
                                    Modifier
                                },
                            )
                            .padding(top = UiDimensions.spaceXs),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )

        // A collapsed row shows only the first excerpt as a preview, cut to two lines with an
        // ellipsis.
        if (!isExpanded) {
            // A hit with no excerpts, or a first excerpt with an empty sentence, yields an empty
            // preview, and nothing is drawn under the header.
            val preview = hit.excerpts.firstOrNull()?.sentence.orEmpty()
            if (preview.isNotEmpty()) {
                Text(
                    text = preview.withForegroundOnlySearchMatches(
                        queryTrimmed,
                        interfaceColors.selectionForeground,
                        interfaceColors.foreground,
                        FontWeight.Bold,
                    ),
                    modifier = Modifier.padding(top = UiDimensions.spaceXs),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Folder picker for the search scope; every action, including dismissal, is sent as an event, and
 * the list, filter, path and navigation flags all come from the dialog state.
 */
@Composable
private fun NotesSearchFolderSelectDialog(
    dialog: NotesSearchFolderSelectDialogState,
    onEvent: (NotesSearchUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    StandardDialog(
        onDismissRequest = { onEvent(NotesSearchUiEvent.DismissFolderSelect) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(dialogContentPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StandardDialogTitle(
                text = stringResource(Res.string.notes_search_select_folder_title),
            )
            // The nested toggle is hidden here, with showNested fixed to false and a no-op
            // callback; only the filter text and navigating up are passed on as events.
            NotesFolderBrowserBar(
                countLabel = dialog.countLabel,
                folderPathLabel = dialog.folderPathLabel,
                filterText = dialog.filterText,
                onFilterTextChanged = { onEvent(NotesSearchUiEvent.FolderSelectFilterChanged(it)) },
                showNested = false,
                canNavigateUp = dialog.canNavigateUp,
                onShowNestedChanged = {},
                onNavigateUp = { onEvent(NotesSearchUiEvent.FolderSelectNavigateUp) },
                showNestedToggle = false,
            )
            Spacer(modifier = Modifier.height(UiDimensions.spaceMd))
            val listState = rememberLazyListState()
            // A fixed 280 dp box keeps the folder list scrolling inside it instead of letting the
            // dialog's height follow the folder count.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(280.dp),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    // Folders are keyed by relative path, which must be unique within
                    // dialog.folders.
                    itemsIndexed(
                        dialog.folders,
                        key = { _, f -> f.relativePath },
                    ) { _, _ ->
                    }
                }
                LazyListScrollBar(
                    state = listState,
                )
            }
            Spacer(modifier = Modifier.height(UiDimensions.spaceLg))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel sends the same DismissFolderSelect event as dismissing the dialog from
                // outside.
                SecondaryActionButton(
                    onClick = { onEvent(NotesSearchUiEvent.DismissFolderSelect) },
                ) {
                }
                // Confirm is enabled only once a folder is selected and the dialog is not loading,
                // so ConfirmFolderSelect is never sent without a selected path.
                PrimaryActionButton(
                    onClick = { onEvent(NotesSearchUiEvent.ConfirmFolderSelect) },
                    enabled = dialog.selectedFolderRelativePath != null && !dialog.isLoading,
                ) {
                }
            }
        }
    }
}
