/*
 * Builds the dictionary topic lookup dialog: module scope selection, a query field with search,
 * copy and share controls, a "from beginning" option, and a list of found topics that expand to
 * show article text. The screen keeps no search state of its own beyond list layout. It renders
 * the given DictionaryTopicLookupState and turns each user action into a
 * DictionaryTopicLookupUiEvent sent through onEvent. Each found group is drawn by
 * TopicLookupGroupRow, which reads selection, expansion and the article cache from that state by
 * the group's list index.
 */
package ua.fenvovan.mp.feature.dictionary.topiclookup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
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
import ua.fenvovan.mp.common.ui.control.withForegroundOnlySearchMatches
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
import ua.fenvovan.mp.shared.generated.resources.check_box_search_dictionary_topics_from_beginning
import ua.fenvovan.mp.shared.generated.resources.dictionary_topic_lookup_empty
import ua.fenvovan.mp.shared.generated.resources.dictionary_topic_lookup_no_results_yet
import ua.fenvovan.mp.shared.generated.resources.label_searching_dictionary_topics
import ua.fenvovan.mp.shared.generated.resources.title_dictionary_topic_lookup

/**
 * Draws the whole dialog from state and reports user actions only through onEvent; onDismiss is
 * called after a CancelSearch event, so the caller closes the dialog once the search has been told
 * to stop.
 */
@Composable
fun DictionaryTopicLookupScreen(
    hostSize: IntSize,
    state: DictionaryTopicLookupState,
    onEvent: (DictionaryTopicLookupUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    // Colors are read once here and shared by the checkbox label, the empty and progress messages,
    // and the rows, which read their own copy.
    val colors = interfaceStyleColors()
    // Both dismiss paths, the scaffold's own and the header's close action, send CancelSearch
    // before onDismiss, so a running search is cancelled however the dialog is closed.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(DictionaryTopicLookupUiEvent.CancelSearch); onDismiss() },
        contentPadding = PaddingValues(bottom = windowMarginDp()),
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.title_dictionary_topic_lookup),
                onDismiss = { onEvent(DictionaryTopicLookupUiEvent.CancelSearch); onDismiss() },
                contentPadding = dialogTitleHeaderPadding(bottom = 0.dp),
            )
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            // Module scope cannot change while a search runs, because enabled is false whenever
            // searchInProgress is true.
            ModuleSelectionForSearch(
                mode = state.moduleSelectionMode,
                currentModuleAbbreviation = state.currentModuleAbbreviation,
                availableModules = state.availableModules,
                modulesBeingSearched = state.modulesBeingSearched,
                selectedModuleSetName = state.selectedModuleSetName,
                onModeCurrent = { onEvent(DictionaryTopicLookupUiEvent.SelectCurrentModuleMode) },
                onCurrentModuleSelected = { onEvent(DictionaryTopicLookupUiEvent.CurrentModuleSelected(it)) },
                onModeSelected = { onEvent(DictionaryTopicLookupUiEvent.SelectSelectedModuleMode) },
                onOpenSelectedModules = { onEvent(DictionaryTopicLookupUiEvent.OpenSelectedModulesPicker) },
                onModeSet = { onEvent(DictionaryTopicLookupUiEvent.SelectSetModuleMode) },
                onOpenModuleSet = { onEvent(DictionaryTopicLookupUiEvent.OpenModuleSetManager) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceXs, bottom = UiDimensions.spaceSm),
                enabled = !state.searchInProgress,
            )
            // Whether Search can be pressed is decided by the state through canPressSearchButton.
            // countText shows the number of topic groups, not the number of module matches inside
            // them. Share uses ShareSelected for both tap and long press, and row long press is
            // fixed to SELECT_AND_COPY.
            SearchTaskControls(
                queryText = state.queryText,
                onQueryChange = { onEvent(DictionaryTopicLookupUiEvent.QueryChanged(it)) },
                searchInProgress = state.searchInProgress,
                searchEnabled = state.canPressSearchButton(),
                onSearch = { onEvent(DictionaryTopicLookupUiEvent.Search) },
                showSearchHistory = state.showSearchHistory,
                searchHistory = state.searchHistory,
                onOpenSearchHistory = { onEvent(DictionaryTopicLookupUiEvent.OpenSearchHistory) },
                onCloseSearchHistory = { onEvent(DictionaryTopicLookupUiEvent.CloseSearchHistory) },
                onHistoryItemSelected = { onEvent(DictionaryTopicLookupUiEvent.HistoryItemSelected(it)) },
                onClearSearchHistory = { onEvent(DictionaryTopicLookupUiEvent.ClearSearchHistory) },
                copyingOnClick = state.copyingOnClick,
                selectedCount = state.selectedIndexes.size,
                onCopyingOnClickChanged = { onEvent(DictionaryTopicLookupUiEvent.CopyingOnClickChanged(it)) },
                onCopyLongClick = { onEvent(DictionaryTopicLookupUiEvent.CopyCheckboxLongClick) },
                itemLongPress = FoundItemsItemLongPress.SELECT_AND_COPY,
                onShareLongClick = { onEvent(DictionaryTopicLookupUiEvent.ShareSelected) },
                onShareClick = { onEvent(DictionaryTopicLookupUiEvent.ShareSelected) },
                countText = state.groups.size.toString(),
                canLoadMore = state.canLoadMore,
                onLoadMore = { onEvent(DictionaryTopicLookupUiEvent.LoadMore) },
                contextControls = {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = UiDimensions.spaceXs),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The from-beginning option is locked during a search like the module
                        // selector, so the option applied to a running search stays fixed until it
                        // ends.
                        Checkbox(
                            checked = state.fromBeginning,
                            onCheckedChange = { onEvent(DictionaryTopicLookupUiEvent.FromBeginningChanged(it)) },
                            enabled = !state.searchInProgress,
                        )
                        Text(
                            text = stringResource(Res.string.check_box_search_dictionary_topics_from_beginning),
                            color = colors.foreground,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                },
            )
            // The result area takes the remaining height through weight(1f). Tapping to hide the
            // keyboard is added only when there are no groups; once the list shows,
            // HideSoftwareKeyboardOnScroll does that job instead.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .then(if (state.groups.isEmpty()) Modifier.hideSoftwareKeyboardOnTap() else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // Branch order matters: the progress view shows only while searching with nothing
                // found yet. As soon as the first group arrives, the list replaces it even though
                // the search is still running.
                when {
                    state.searchInProgress && state.groups.isEmpty() -> Column(
                        Modifier.align(Alignment.Center).padding(horizontal = dialogHorizontalPadding()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(Res.string.label_searching_dictionary_topics), color = colors.foreground)
                        // Progress is clamped before drawing, so a state value of 1.3 draws a full
                        // bar and -0.2 draws an empty one.
                        LinearProgressIndicator(
                            progress = { state.progress.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().padding(top = UiDimensions.spaceDense),
                        )
                    }
                    // With no groups and no search running, the message depends on whether a
                    // search has completed: a finished search that found nothing gets the "empty"
                    // text, and before any search the "no results yet" text.
                    state.groups.isEmpty() -> EmptyListMessage(
                        text = stringResource(
                            if (state.hasCompletedSearch) {
                                Res.string.dictionary_topic_lookup_empty
                            } else {
                                Res.string.dictionary_topic_lookup_no_results_yet
                            },
                        ),
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = dialogHorizontalPadding()),
                    )
                    else -> {
                        // The list height starts at 0 and is updated by onSizeChanged after the
                        // first layout. Rows therefore get 0 on the first frame and the real pixel
                        // height after that.
                        var listHeightPx by remember { mutableIntStateOf(0) }
                        // The scroll state is remembered inside the list branch. When the groups
                        // become empty and another branch shows, it is dropped, and a new list
                        // starts scrolled to the top.
                        val listState = rememberLazyListState()
                        HideSoftwareKeyboardOnScroll(listState)
                        LazyColumn(
                            modifier = Modifier.fillMaxSize().onSizeChanged { listHeightPx = it.height },
                            state = listState,
                        ) {
                            // No item key is given, so rows are identified by position. The same
                            // index is what selection, expansion and module click events carry
                            // back through onEvent.
                            itemsIndexed(state.groups) { index, group ->
                                TopicLookupGroupRow(
                                    index = index,
                                    group = group,
                                    state = state,
                                    listHeightPx = listHeightPx,
                                    onEvent = onEvent,
                                )
                            }
                        }
                        // The scroll bar is drawn after the LazyColumn in the same Box, so it lies
                        // over the list and follows listState.
                        LazyListScrollBar(state = listState)
                    }
                }
            }
        }
    }
}

/**
 * Draws one found topic: its highlighted title, the abbreviations of the modules that contain it,
 * and, when expanded, each module's article from the state cache or a loading spinner.
 */
@Composable
private fun TopicLookupGroupRow(
    index: Int,
    group: DictionaryTopicLookupGroup,
    state: DictionaryTopicLookupState,
    listHeightPx: Int,
    onEvent: (DictionaryTopicLookupUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Selection and expansion are looked up by list index in the state's sets, so they follow
    // positions and not topics.
    val isSelected = state.selectedIndexes.contains(index)
    val isExpanded = state.expandedIndexes.contains(index)
    // The row handles taps and long presses only when copy-on-click is set or something is already
    // selected. With copyingOnClick null and no selection, the row has no click handler, and only
    // the expander and module abbreviations respond.
    val itemRowClickable = state.copyingOnClick != null || state.selectedIndexes.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (isSelected) Modifier.background(colors.selectionBackground) else Modifier)
            .then(
                if (itemRowClickable) {
                    Modifier.combinedClickable(
                        onClick = { onEvent(DictionaryTopicLookupUiEvent.ItemClicked(index)) },
                        onLongClick = { onEvent(DictionaryTopicLookupUiEvent.ItemLongClicked(index)) },
                    )
                } else {
                    Modifier
                },
            )
            .padding(dialogListItemPadding()),
    ) {
        // Expansion is not toggled here directly: ToggleExpanded goes to the state owner, and
        // isExpanded is read back from expandedIndexes on the next recomposition.
        ExpandableSearchResultItem(
            expanded = isExpanded,
            onToggleExpanded = { onEvent(DictionaryTopicLookupUiEvent.ToggleExpanded(index)) },
            listHeightPx = listHeightPx,
            header = {
                Text(
                    text = group.topic.withForegroundOnlySearchMatches(
                        query = state.queryText,
                        matchColor = colors.selectionForeground,
                        nonMatchColor = colors.foreground,
                        matchFontWeight = FontWeight.Bold,
                    ),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Column(
                    modifier = Modifier.padding(start = TopicModuleSpacing),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Each module abbreviation is a separate click target. Its event carries both
                    // the group index and that abbreviation, so a group found in several modules
                    // can act on one of them.
                    group.modules.forEach { moduleRef ->
                        Text(
                            text = moduleRef.moduleAbbreviation,
                            color = colors.foreground,
                            modifier = Modifier.clickable {
                                // This click sits on the abbreviation's own Text, separate from
                                // the row's combinedClickable, so tapping an abbreviation sends
                                // ModuleAbbreviationClicked.
                                onEvent(
                                    DictionaryTopicLookupUiEvent.ModuleAbbreviationClicked(
                                        groupIndex = index,
                                        moduleAbbreviation = moduleRef.moduleAbbreviation,
                                    ),
                                )
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            },
            expandedContent = {
                group.modules.forEach { moduleRef ->
                    val cacheKey = articleCacheKey(state, moduleRef.moduleAbbreviation, group.topic)
                    // Loading and cached text are both looked up by the same key from
                    // articleCacheKey, built from the state, the module abbreviation and the
                    // topic, so each module in a group has its own entry.
                    val loading = cacheKey in state.articleLoadingKeys
                    val article = state.articleCache[cacheKey]
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(start = UiDimensions.spaceLg, top = UiDimensions.spaceXs),
                    ) {
                        // The module label is shown only when the topic was found in more than one
                        // module; with a single module the header already names it.
                        if (group.modules.size > 1) {
                            Text(
                                text = moduleRef.moduleAbbreviation,
                                color = colors.ancillaryText,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        when {
                            // The spinner shows only while loading and nothing is cached yet. If
                            // text is already cached, it stays visible during a reload and no
                            // spinner is drawn.
                            loading && article == null -> CircularProgressIndicator(
                                modifier = Modifier.padding(vertical = UiDimensions.spaceXs).size(ArticleProgressSize),
                                strokeWidth = 2.dp,
                            )
                            // A null or blank article with no loading in progress draws nothing
                            // under the label. isNullOrBlank also lets article be used as non-null
                            // text here.
                            !article.isNullOrBlank() -> Text(
                                text = article,
                                color = colors.foreground,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Gap between a topic title and its column of module abbreviations.
 */
private val TopicModuleSpacing = UiDimensions.spaceSm
/**
 * Diameter of the small spinner shown while one module's article loads.
 */
private val ArticleProgressSize = 16.dp
