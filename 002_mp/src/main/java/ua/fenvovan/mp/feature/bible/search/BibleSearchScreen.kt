package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.layout.rememberLandscapeLayout
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.input.HideSoftwareKeyboardOnScroll
import ua.fenvovan.mp.common.ui.input.hideSoftwareKeyboardOnTap
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_empty
import ua.fenvovan.mp.shared.generated.resources.bible_search_failed
import ua.fenvovan.mp.shared.generated.resources.bible_search_no_results_yet
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListAppearance
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListBodyTextStyle
import ua.fenvovan.mp.feature.bible.verselist.rememberBibleVerseListPositionTextStyle
import ua.fenvovan.mp.shared.generated.resources.bible_search_references_copied
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.common.ui.control.SearchFieldFontStyle
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgressPhase
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsItemLongPress
import ua.fenvovan.mp.feature.module.search.ModuleSelectionForSearch
import ua.fenvovan.mp.feature.module.search.SearchTaskControls
import ua.fenvovan.mp.shared.generated.resources.bible_search_status_formatting
import ua.fenvovan.mp.shared.generated.resources.bible_search_status_indexing
import ua.fenvovan.mp.shared.generated.resources.bible_search_status_searching
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.dialog.TaskDialogHelpIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.shared.generated.resources.bible_search_title
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll

/**
 * Also used as the lifetime of the copied-references toast.
 */
private const val FoundCountToastDurationMs = 2500L

private const val FoundCountToastSpacingPx = 4

@Composable
fun BibleSearchScreen(
    hostSize: IntSize,
    state: BibleSearchState,
    windowCurrentModuleAbbreviation: String,
    currentBookNumber: Int?,
    referencesCopiedToast: String?,
    onReferencesCopiedToastDismiss: () -> Unit,
    onEvent: (BibleSearchUiEvent) -> Unit,
    onOpenHelp: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val isLandscape = rememberLandscapeLayout(hostSize)
    // Starts as IntRect.Zero until the found-count label is laid out; remembered so the measured
    // bounds survive recomposition.
    val foundCountTopLeftInParent = remember { mutableStateOf(IntRect.Zero) }
    // Derived from state on every recomposition, so it always matches the current selection.
    val hasSelectedVerses = state.selectedIndexes.isNotEmpty()
    val resultCount = state.displayedVerses.size

    // Hide the copied-references toast after a delay if it is still the same one.
    LaunchedEffect(referencesCopiedToast) {
        // A null toast means nothing is shown, so there is nothing to time.
        val toastText = referencesCopiedToast ?: return@LaunchedEffect
        // Keying the effect on the text means a new toast text cancels this delay and starts a
        // fresh 2500 ms wait, so each toast gets its full time on screen.
        delay(FoundCountToastDurationMs)
        if (referencesCopiedToast == toastText) onReferencesCopiedToastDismiss()
    }

    val searchControls: @Composable () -> Unit = {
        bibleSearchScreenLambda4(
            referencesCopiedToast = referencesCopiedToast,
            state = state,
            onEvent = onEvent,
            resultCount = resultCount,
            currentBookNumber = currentBookNumber,
            colors = colors,
            foundCountTopLeftInParent = foundCountTopLeftInParent,
            hasSelectedVerses = hasSelectedVerses
        )
    }

    TaskDialogScaffold(
        hostSize = hostSize,
        bottomContentPadding = PaddingValues(bottom = windowMarginDp()),
        onDismissRequest = {
            // Stop any running search before closing.
            onEvent(BibleSearchUiEvent.CancelSearch)
            onDismiss()
        },
        headerTrailing = {
            bibleSearchScreenLambda6(
                onEvent = onEvent,
                onDismiss = onDismiss,
                onOpenHelp = onOpenHelp
            )
        }
    ) {
        bibleSearchScreenLambda7(
            isLandscape = isLandscape,
            state = state,
            windowCurrentModuleAbbreviation = windowCurrentModuleAbbreviation,
            onEvent = onEvent,
            searchControls = searchControls
        )
    }
}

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
                    text = emptyMessage,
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
                    state = listState,
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ResultRow(
    verse: BibleSearchDisplayedVerse,
    selected: Boolean,
    selectionActive: Boolean,
    enableDoubleTapGo: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDoubleTapGo: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val foreground = if (selected) colors.selectionForeground else colors.foreground
    val appearance = rememberBibleVerseListAppearance(
        moduleAbbreviation = verse.moduleAbbreviation,
        bookNumber = verse.reference.bookNumber,
    )
    // Background and gestures come before padding, so the highlight and the touch area cover the
    // whole padded row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(colors.selectionBackground) else Modifier)
            .then(
                when {
                    // While no selection mode is active the row gets no click or gesture handling
                    // at all, so taps do nothing here.
                    !selectionActive -> Modifier
                    // Double-tap detection makes a single tap wait for the double-tap timeout, so
                    // it is used only when double-tap navigation is enabled; otherwise
                    // combinedClickable fires onClick at once.
                    enableDoubleTapGo -> Modifier.searchResultGestures(
                        onTap = onClick,
                        onLongPress = onLongClick,
                        onDoubleTap = onDoubleTapGo,
                    )
                    else -> Modifier.combinedClickable(
                        onLongClick = onLongClick,
                        onClick = onClick,
                    )
                },
            )
            .padding(dialogListItemPadding(UiDimensions.spaceDense)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val position = buildString {
            append(verse.bookShortName)
            append(' ')
            append(verse.chapter)
            append(':')
            append(verse.verse)
            // A blank abbreviation drops the suffix: "Jn", 3, 16 and "ABC" give "Jn 3:16 (ABC)",
            // and without the abbreviation just "Jn 3:16".
            if (verse.moduleAbbreviation.isNotBlank()) {
                append(" (")
                append(verse.moduleAbbreviation)
                append(')')
            }
        }
        Text(
            text = position,
            style = rememberBibleVerseListPositionTextStyle(appearance, foreground),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = verse.annotatedText,
            style = rememberBibleVerseListBodyTextStyle(appearance, foreground),
        )
    }
}

private fun Modifier.searchResultGestures(
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDoubleTap: () -> Unit,
) = composed {
    val tap by rememberUpdatedState(onTap)
    val longPress by rememberUpdatedState(onLongPress)
    val doubleTap by rememberUpdatedState(onDoubleTap)
    // The keys restart detection when a new callback instance arrives, and the updated states let
    // the running detector call the latest callbacks.
    pointerInput(onTap, onLongPress, onDoubleTap) {
        detectTapGestures(
            onDoubleTap = { doubleTap() },
            onLongPress = { longPress() },
            onTap = { tap() },
        )
    }
}

@Composable
internal fun FoundCountCopyToast(references: String, anchorBounds: IntRect) {
    val colors = interfaceStyleColors()
    val message = stringResource(Res.string.bible_search_references_copied, references)
    val positionProvider = FoundCountCopyToastPositionProvider(anchorBounds)
    // The popup takes no focus and ignores dismiss requests, so it stays until the caller removes
    // it from composition.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = {},
        properties = PopupProperties(
            focusable = false,
        ),
    ) {
        // The outer padding leaves a transparent margin around the bubble. The inner padding
        // spaces the text from its edge. Long reference lists are cut to two lines.
        Text(
            modifier = Modifier
                .padding(horizontal = UiDimensions.spaceDense, vertical = UiDimensions.spaceDense)
                .background(
                    color = colors.toastBackground,
                    shape = RoundedCornerShape(UiDimensions.radiusSmall),
                )
                .padding(UiDimensions.spaceDense),
            text = message,
            color = colors.toastForeground,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
        )
    }
}

/**
 * Bible search screen: module selection, the search controls with the found items,
 * and the progress of a running search.
 */
@Composable
fun BibleSearchScreen(
    state: BibleSearchState,
    onEvent: (BibleSearchUiEvent) -> Unit,
    totalCount: Int,
    currentBookNumber: Int?,
    selectedIndexes: Set<Int>,
    selectedRefs: List<VerseListSelectedRef>,
    colorRules: List<VerseColorRule>,
    paragraphPerLine: Boolean,
    copyToastNonce: Int,
    modifier: Modifier = Modifier,
) {
    val stylePreferences = LocalStylePreferences.current
    val colors = resolveInterfaceStyleColors(stylePreferences.interfaceStyle)
    val hasSelection = selectedIndexes.isNotEmpty()

    val copyToastText = remember { mutableStateOf<String?>(null) }
    // Reported by SearchTaskControls through onFoundCountBoundsChanged and used to place the copy
    // toast. It stays at IntRect.Zero until the first report.
    var foundCountBounds by remember { mutableStateOf(IntRect.Zero) }
    val copyToastTimerNonce = remember { mutableStateOf(0) }
    // Restarts on each new copyToastNonce; a value of zero or below means nothing has been copied
    // yet, so no timer runs. Each run bumps copyToastTimerNonce and remembers its own value. After
    // the delay it clears the toast only if no later timer and no selection reset has bumped the
    // counter since.
    LaunchedEffect(copyToastNonce) {
        if (copyToastNonce <= 0) return@LaunchedEffect
        copyToastTimerNonce.value += 1
        val myTimer = copyToastTimerNonce.value
        delay(INTERFACE_FEEDBACK_TOAST_DURATION_MS)
        if (myTimer == copyToastTimerNonce.value) copyToastText.value = null
    }
    // When the selection becomes empty, the toast is hidden at once. Bumping the counter also
    // keeps any pending timer from acting afterwards.
    LaunchedEffect(hasSelection) {
        if (!hasSelection) {
            copyToastTimerNonce.value += 1
            copyToastText.value = null
        }
    }

    // Read once per composition, so the toast below works from the same value throughout.
    val referencesCopiedToast = copyToastText.value
    Surface(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The trailing argument disables module selection while a search is in progress.
            ModuleSelectionForSearch(
                state.moduleSelectionMode,
                state.currentModuleAbbreviation,
                state.availableModules,
                state.modulesBeingSearched,
                state.selectedModuleSetName,
                { onEvent(BibleSearchUiEvent.SelectCurrentModuleMode) },
                { onEvent(BibleSearchUiEvent.SelectCurrentModule(it)) },
                { onEvent(BibleSearchUiEvent.SelectSelectedModuleMode) },
                { onEvent(BibleSearchUiEvent.OpenSelectedModulesPicker) },
                { onEvent(BibleSearchUiEvent.SelectSetModuleMode) },
                { onEvent(BibleSearchUiEvent.OpenModuleSetManager) },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(top = UiDimensions.spaceXs, bottom = UiDimensions.spaceSm),
                !state.searchInProgress,
            )

            SearchTaskControls(
                state.queryText,
                { onEvent(BibleSearchUiEvent.QueryChanged(it)) },
                state.searchInProgress,
                true,
                { onEvent(BibleSearchUiEvent.Search) },
                state.showSearchHistory,
                state.searchHistory,
                { onEvent(BibleSearchUiEvent.OpenSearchHistory) },
                { onEvent(BibleSearchUiEvent.CloseSearchHistory) },
                { onEvent(BibleSearchUiEvent.SearchHistoryItemSelected(it)) },
                { onEvent(BibleSearchUiEvent.ClearSearchHistory) },
                state.copyingOnClick,
                state.selectedIndexes.size,
                { onEvent(BibleSearchUiEvent.CopyingOnClickChanged(it)) },
                { onEvent(BibleSearchUiEvent.CopyCheckboxLongClick) },
                FoundItemsItemLongPress.OTHER_ACTION,
                { onEvent(BibleSearchUiEvent.ShareSelected) },
                { onEvent(BibleSearchUiEvent.OpenShareSettings) },
                totalCount.toString(),
                state.canLoadMore,
                { onEvent(BibleSearchUiEvent.LoadMore) },
                fontStyle = SearchFieldFontStyle.BibleModuleList,
                showFoundCount = true,
                foundItems = {
                    BibleSearchContent(
                        state = state,
                        currentBookNumber = currentBookNumber,
                        onEvent = onEvent,
                        colors = colors,
                    )
                },
                // Copying the references is offered only when something was found.
                onCopyReferences = if (totalCount > 0) {
                    { onEvent(BibleSearchUiEvent.CopyReferences) }
                } else {
                    null
                },
                onFoundCountBoundsChanged = { foundCountBounds = it },
            ) {
                BibleSearchSelectionActions(
                    hasSelection = hasSelection,
                    onEvent = onEvent,
                    colors = colors,
                )
            }

            val progress = state.progress
            // Progress is shown only while a search is running. A progress value left over from a
            // finished search is not displayed.
            if (progress != null && state.searchInProgress) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding()),
                ) {
                    Text(
                        text = stringResource(
                            when (progress.phase) {
                                BibleSearchProgressPhase.INDEXING -> Res.string.bible_search_status_indexing
                                BibleSearchProgressPhase.SEARCHING -> Res.string.bible_search_status_searching
                                BibleSearchProgressPhase.FORMATTING -> Res.string.bible_search_status_formatting
                            },
                            progress.moduleAbbreviation ?: "",
                        ),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // overallPercent is on a 0 to 100 scale and the indicator expects a 0 to 1
                    // fraction, so 45 becomes 0.45.
                    LinearProgressIndicator(
                        progress = { progress.overallPercent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // Placed after the Column inside the Surface, so it is drawn over the content rather than
        // pushing it down.
        referencesCopiedToast?.let { references ->
            FoundCountCopyToast(references, foundCountBounds)
        }
    }
}

/**
 * Stateless: everything comes from uiState, and every user action goes out through the callbacks.
 */
@Composable
fun BibleSearchScreen(
    uiState: BibleSearchUiState,
    onOpenPassage: (String, Int, BibleSearchOrigin) -> Unit,
    onEvent: (BibleSearchUiEvent) -> Unit,
    onOpenHelp: () -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {}
) {
    // Callbacks below are remembered with onEvent as a key (and onDismiss for close). When a
    // uiState change recomposes the dialog, the same lambda instances are reused unless a key
    // changes. The compact and expanded slots wire BibleSearchResultsList the same way;
    // BibleSearchResultsLayout decides which slot to show. The footer gets the plain onDismiss and
    // onEvent, not the title's cancel-then-dismiss lambda.
    TaskDialog(
        modifier = modifier,
        title = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.bible_search_title),
                // Closing the dialog also cancels a search that is still running.
                onDismiss = remember(onEvent, onDismiss) {
                    {
                        // Cancel is sent before onDismiss, so the search handler receives it while
                        // this dialog is still composed.
                        onEvent(BibleSearchUiEvent.CancelSearch)
                        onDismiss()
                    }
                },
                closeContentDescription = stringResource(Res.string.dialog_close),
                actions = { TaskDialogHelpIconButton(onOpenHelp) },
                contentPadding = dialogTitleHeaderPadding(bottom = 0.dp)
            )
        },
        resultsContent = {
            BibleSearchResultsLayout(
                uiState = uiState,
                compactResults = {
                    BibleSearchResultsList(
                        uiState = uiState,
                        onOpenPassage = onOpenPassage,
                        onScrollIndexChanged = remember(onEvent) {
                            { onEvent(BibleSearchUiEvent.ScrollIndexChanged(it)) }
                        },
                        onResultItemAction = remember(onEvent) {
                            { index: Int, selectionAction: Boolean?, useCurrentModule: Boolean ->
                                onEvent(BibleSearchUiEvent.ResultItemAction(index, selectionAction, useCurrentModule))
                            }
                        }
                    )
                },
                expandedResults = {
                    BibleSearchResultsList(
                        uiState = uiState,
                        onOpenPassage = onOpenPassage,
                        onScrollIndexChanged = remember(onEvent) {
                            { onEvent(BibleSearchUiEvent.ScrollIndexChanged(it)) }
                        },
                        onResultItemAction = remember(onEvent) {
                            { index: Int, selectionAction: Boolean?, useCurrentModule: Boolean ->
                                onEvent(BibleSearchUiEvent.ResultItemAction(index, selectionAction, useCurrentModule))
                            }
                        }
                    )
                }
            )
        },
        footer = {
            BibleSearchActionButtons(
                uiState = uiState,
                onEvent = onEvent,
                onOpenHelp = onOpenHelp,
                onDismiss = onDismiss
            )
        }
    )
}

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
                verses = state.displayedVerses,
                searchInProgress = state.searchInProgress,
                hasCompletedSearch = state.hasCompletedSearch,
                searchFailureMessage = state.searchFailureMessage,
                copyingOnClick = state.copyingOnClick,
                selectedIndexes = state.selectedIndexes,
                currentModuleAbbreviation = windowCurrentModuleAbbreviation,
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
                verses = state.displayedVerses,
                searchInProgress = state.searchInProgress,
                hasCompletedSearch = state.hasCompletedSearch,
                searchFailureMessage = state.searchFailureMessage,
                copyingOnClick = state.copyingOnClick,
                selectedIndexes = state.selectedIndexes,
                currentModuleAbbreviation = windowCurrentModuleAbbreviation,
                listTopIndex = state.listTopIndex,
                onItemClick = { onEvent(BibleSearchEvent.ItemClicked(it)) },
                onItemLongClick = { index, selectionAction, useCurrentModule ->
                    onEvent(BibleSearchEvent.ItemLongClicked(index, selectionAction, useCurrentModule))
                },
            )
        }
    }
}
