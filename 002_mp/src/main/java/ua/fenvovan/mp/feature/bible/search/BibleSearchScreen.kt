/*
 * Builds the Bible search dialog. BibleSearchScreen wraps everything in a task dialog scaffold and
 * builds the controls block. It hands that block to BibleSearchScreenContent, which puts it beside
 * or above ResultsPane depending on orientation. Every user action leaves as a BibleSearchUiEvent
 * through onEvent, and every displayed value is read from BibleSearchState. The only state the
 * screen keeps itself is the last reported bounds of the found-count label. When references are
 * copied, a popup toast is anchored to those bounds, and an effect asks the caller to clear it
 * after a fixed delay.
 */
package ua.fenvovan.mp.feature.bible.search

import ua.fenvovan.mp.shared.generated.resources.help_dialog_title
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import androidx.compose.runtime.MutableState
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
 * How long, in milliseconds, the copied-references toast stays up before BibleSearchScreen calls
 * onReferencesCopiedToastDismiss.
 */
private const val FoundCountToastDurationMs = 2500L

private const val FoundCountToastSpacingPx = 4

/**
 * Entry point of the dialog. Both the scaffold's dismiss and the header's close button send
 * CancelSearch before onDismiss, so a running search is stopped whichever way the dialog is
 * closed. The header carries only the help action.
 */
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
    // Bounds of the found-count label, written by SearchTaskControls through onCountBoundsChanged
    // and read when the toast is placed. Being remembered, they survive recomposition, and they
    // stay at IntRect.Zero until the first report.
    val foundCountTopLeftInParent = remember { mutableStateOf(IntRect.Zero) }
    val hasSelectedVerses = state.selectedIndexes.isNotEmpty()
    // Number of verses in the current list; it is shown as the count text and also decides whether
    // the count can be clicked to copy references.
    val resultCount = state.displayedVerses.size

    // Hide the copied-references toast after a delay if it is still the same one.
    LaunchedEffect(referencesCopiedToast) {
        // The effect is keyed on the toast text, so a new text cancels the pending delay and
        // starts a fresh 2500 ms wait. A null text means there is nothing to hide, and the effect
        // ends at once.
        val toastText = referencesCopiedToast ?: return@LaunchedEffect
        delay(FoundCountToastDurationMs)
        if (referencesCopiedToast == toastText) onReferencesCopiedToastDismiss()
    }

    // The controls are wrapped in a lambda so that BibleSearchScreenContent can place them in
    // either layout without taking all of their parameters itself.
    val searchControls: @Composable () -> Unit = {
        bibleSearchControls(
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
        onDismiss = {
            // Stop any running search before closing.
            onEvent(BibleSearchUiEvent.CancelSearch)
            onDismiss()
        },
        header = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.bible_search_title),
                onDismiss = {
                    onEvent(BibleSearchUiEvent.CancelSearch)
                    onDismiss()
                },
                actions = {
                    bibleSearchHelpAction(
                        onEvent = onEvent,
                        onDismiss = onDismiss,
                        onOpenHelp = onOpenHelp
                    )
                },
            )
        },
    ) {
        // The scaffold's content slot receives the layout that arranges the controls and the
        // results pane.
        BibleSearchScreenContent(
            landscape = isLandscape,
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
internal fun ResultsPane(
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
    // Tapping hides the keyboard only in the empty states; once a list is shown,
    // HideSoftwareKeyboardOnScroll handles that instead.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (verses.isEmpty()) Modifier.hideSoftwareKeyboardOnTap() else Modifier,
            ),
    ) {
        // Branch order matters. The spinner appears only while a search runs with nothing to show
        // yet; as soon as a running search has produced verses, the list is shown instead.
        when {
            searchInProgress && verses.isEmpty() -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }

            verses.isEmpty() -> {
                // A failure message takes precedence, and a blank one falls back to the generic
                // failure text. Otherwise the message tells apart a finished search with no hits
                // from a search that has not been run.
                val emptyMessage = when {
                    searchFailureMessage != null ->
                        searchFailureMessage.ifBlank { stringResource(Res.string.bible_search_failed) }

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
                // The saved index is clamped into the list. With 10 verses, a listTopIndex of 25
                // becomes 9 and -3 becomes 0, and coerceAtLeast keeps the upper bound from going
                // negative. The remembered state uses this value only when it is first created.
                val listState = rememberLazyListState(
                    initialFirstVisibleItemIndex = initialScrollIndex.coerceIn(0, (verses.size - 1).coerceAtLeast(0)),
                )
                HideSoftwareKeyboardOnScroll(listState)
                // Restarts whenever the first visible index changes and reports the new index. The
                // parent stores it as listTopIndex, which comes back as initialScrollIndex the
                // next time the list is composed.
                LaunchedEffect(listState.firstVisibleItemIndex) {
                    onScrollIndexChanged(listState.firstVisibleItemIndex)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                ) {
                    resultsPaneItems(verses, selectedIndexes, copyingOnClick, currentModuleAbbreviation, onItemClick)
                }
                // Drawn in the same Box as the list and driven by the same listState, so the
                // scroll bar follows the list's position.
                LazyListScrollBar(
                    state = listState,
                )
            }
        }
    }
}

/**
 * One result row: a single-line position line above the verse text. The text style comes from an
 * appearance keyed by the verse's module and book, and a selected row switches to the selection
 * background and foreground colours.
 */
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
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.background(colors.selectionBackground) else Modifier)
            .then(
                when {
                    // When selectionActive is false, no click handler is attached and the row only
                    // displays. With double tap enabled, detectTapGestures holds each single tap
                    // until a double tap is ruled out. Otherwise combinedClickable handles only
                    // tap and long press, with no such wait.
                    !selectionActive -> Modifier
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
        // For book short name "Abc", chapter 3, verse 16 and module "XY", this builds "Abc 3:16
        // (XY)". A blank module abbreviation drops the part in parentheses, giving "Abc 3:16".
        val position = buildString {
            append(verse.bookShortName)
            append(' ')
            append(verse.chapter)
            append(':')
            append(verse.verse)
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
        // The body text has no line limit, so long verses wrap in full, unlike the ellipsized
        // position line above.
        Text(
            text = verse.annotatedText,
            style = rememberBibleVerseListBodyTextStyle(appearance, foreground),
        )
    }
}

/**
 * Routes tap, long press and double tap to the given callbacks. It is composed so that it can
 * remember state. rememberUpdatedState makes the running detector call the newest callbacks, and
 * keying pointerInput on the lambdas restarts detection whenever a new lambda instance is passed.
 */
private fun Modifier.searchResultGestures(
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onDoubleTap: () -> Unit,
) = composed {
    val tap by rememberUpdatedState(onTap)
    val longPress by rememberUpdatedState(onLongPress)
    val doubleTap by rememberUpdatedState(onDoubleTap)
    pointerInput(onTap, onLongPress, onDoubleTap) {
        detectTapGestures(
            onDoubleTap = { doubleTap() },
            onLongPress = { longPress() },
            onTap = { tap() },
        )
    }
}

/**
 * The message is the copied-references resource with the references text inserted. The position
 * comes from FoundCountCopyToastPositionProvider given the anchor bounds. The popup is not
 * focusable, so it does not take focus from the screen beneath. Its empty onDismissRequest means
 * it disappears only when the caller stops composing it.
 */
@Composable
internal fun FoundCountCopyToast(references: String, anchorBounds: IntRect) {
    val colors = interfaceStyleColors()
    val message = stringResource(Res.string.bible_search_references_copied, references)
    val positionProvider = FoundCountCopyToastPositionProvider(anchorBounds)
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = {},
        properties = PopupProperties(
            focusable = false,
        ),
    ) {
        // The outer padding leaves a margin around the rounded background, and the inner padding
        // insets the text from its edge. Long reference lists are cut at two lines.
        Text(
            modifier = Modifier
                .padding(horizontal = UiDimensions.spaceDense, vertical = UiDimensions.spaceDense)
                .background(
                    color = colors.inverseSurface,
                    shape = RoundedCornerShape(UiDimensions.cornerRadiusSm),
                )
                .padding(UiDimensions.spaceDense),
            text = message,
            color = colors.inverseOnSurface,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
        )
    }
}

// Places the search controls beside the results pane in landscape and above it in portrait.
@Composable
internal fun ColumnScope.BibleSearchScreenContent(
    landscape: Boolean,
    state: BibleSearchState,
    windowCurrentModuleAbbreviation: String,
    onEvent: (BibleSearchUiEvent) -> Unit,
    searchControls: @Composable () -> Unit,
) {
    // In landscape, the controls and the results each take half the width through weight 1f. The
    // controls column scrolls vertically on its own, because it can be taller than the dialog,
    // while the list scrolls independently.
    if (landscape) {
        Row(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
            ) {
                searchControls()
            }
            // Each branch builds the same ResultsPane. Item actions are forwarded as
            // ResultItemAction carrying the index and the two flags, and scroll positions as
            // ScrollIndexChanged.
            ResultsPane(
                modifier = Modifier.weight(1f),
                verses = state.displayedVerses,
                searchInProgress = state.searchInProgress,
                hasCompletedSearch = state.hasCompletedSearch,
                searchFailureMessage = state.searchFailureMessage,
                copyingOnClick = state.copyingOnClick,
                selectedIndexes = state.selectedIndexes,
                currentModuleAbbreviation = windowCurrentModuleAbbreviation,
                initialScrollIndex = state.listTopIndex,
                onScrollIndexChanged = { onEvent(BibleSearchUiEvent.ScrollIndexChanged(it)) },
                onItemClick = { index, selectionAction, useCurrentModule ->
                    onEvent(BibleSearchUiEvent.ResultItemAction(index, selectionAction, useCurrentModule))
                },
            )
        }
    } else {
        // In portrait, the controls keep their natural height at the top, and weight 1f gives the
        // results pane whatever height remains below them.
        Column(modifier = Modifier.fillMaxSize()) {
            searchControls()
            ResultsPane(
                modifier = Modifier.weight(1f),
                verses = state.displayedVerses,
                searchInProgress = state.searchInProgress,
                hasCompletedSearch = state.hasCompletedSearch,
                searchFailureMessage = state.searchFailureMessage,
                copyingOnClick = state.copyingOnClick,
                selectedIndexes = state.selectedIndexes,
                currentModuleAbbreviation = windowCurrentModuleAbbreviation,
                initialScrollIndex = state.listTopIndex,
                onScrollIndexChanged = { onEvent(BibleSearchUiEvent.ScrollIndexChanged(it)) },
                onItemClick = { index, selectionAction, useCurrentModule ->
                    onEvent(BibleSearchUiEvent.ResultItemAction(index, selectionAction, useCurrentModule))
                },
            )
        }
    }
}

// Search controls: the module choice, the query row with the found count and the tap actions (the
// book set row inside it), and the progress of a running search; the copied-references toast is
// shown over the found count.
@Composable
private fun bibleSearchControls(
    referencesCopiedToast: String?,
    state: BibleSearchState,
    onEvent: (BibleSearchUiEvent) -> Unit,
    resultCount: Int,
    currentBookNumber: Int?,
    colors: InterfaceStyleColors,
    foundCountTopLeftInParent: MutableState<IntRect>,
    hasSelectedVerses: Boolean,
) {
    // The module choice, the search row and the progress are stacked in this column. The toast is
    // composed after the column, outside it, so it is not laid out in the column's flow.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Module choice is disabled while a search is in progress.
        ModuleSelectionForSearch(
            mode = state.moduleSelectionMode,
            currentModuleAbbreviation = state.currentModuleAbbreviation,
            availableModules = state.availableModules,
            modulesBeingSearched = state.modulesBeingSearched,
            selectedModuleSetName = state.selectedModuleSetName,
            onModeCurrent = { onEvent(BibleSearchUiEvent.SelectCurrentModuleMode) },
            onCurrentModuleSelected = { onEvent(BibleSearchUiEvent.CurrentModuleSelected(it)) },
            onModeSelected = { onEvent(BibleSearchUiEvent.SelectSelectedModuleMode) },
            onOpenSelectedModules = { onEvent(BibleSearchUiEvent.OpenSelectedModulesPicker) },
            onModeSet = { onEvent(BibleSearchUiEvent.SelectSetModuleMode) },
            onOpenModuleSet = { onEvent(BibleSearchUiEvent.OpenModuleSetManager) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = UiDimensions.spaceXs, bottom = UiDimensions.spaceSm),
            enabled = !state.searchInProgress,
        )
        // Query, history, copy, share, load-more and count actions are all forwarded as events.
        // The count shows resultCount, and the book set row and the trailing selection controls
        // are passed in as slots.
        SearchTaskControls(
            queryText = state.queryText,
            onQueryChange = { onEvent(BibleSearchUiEvent.QueryChanged(it)) },
            searchInProgress = state.searchInProgress,
            searchEnabled = true,
            onSearch = { onEvent(BibleSearchUiEvent.Search) },
            showSearchHistory = state.showSearchHistory,
            searchHistory = state.searchHistory,
            onOpenSearchHistory = { onEvent(BibleSearchUiEvent.OpenSearchHistory) },
            onCloseSearchHistory = { onEvent(BibleSearchUiEvent.CloseSearchHistory) },
            onHistoryItemSelected = { onEvent(BibleSearchUiEvent.HistoryItemSelected(it)) },
            onClearSearchHistory = { onEvent(BibleSearchUiEvent.ClearSearchHistory) },
            copyingOnClick = state.copyingOnClick,
            selectedCount = state.selectedIndexes.size,
            onCopyingOnClickChanged = { onEvent(BibleSearchUiEvent.CopyingOnClickChanged(it)) },
            onCopyLongClick = { onEvent(BibleSearchUiEvent.CopyCheckboxLongClick) },
            itemLongPress = FoundItemsItemLongPress.OTHER_ACTION,
            onShareClick = { onEvent(BibleSearchUiEvent.ShareSelected) },
            onShareLongClick = { onEvent(BibleSearchUiEvent.OpenShareSettings) },
            countText = resultCount.toString(),
            canLoadMore = state.canLoadMore,
            onLoadMore = { onEvent(BibleSearchUiEvent.LoadMore) },
            queryFontStyle = SearchFieldFontStyle.BibleModuleList,
            contextControls = { bookSetRow(state, currentBookNumber, onEvent, colors) },
            // Copying the references is offered only when something was found.
            onCountClick = if (resultCount > 0) {
                { onEvent(BibleSearchUiEvent.CopyReferences) }
            } else {
                null
            },
            onCountBoundsChanged = { foundCountTopLeftInParent.value = it },
            trailingAfterMore = { searchTaskControls(hasSelectedVerses, onEvent, colors) },
        )
        // Copied to a local so that the null check below smart-casts it for every later read of
        // phase, module and percent.
        val progress = state.progress
        // Progress is shown only while a search is running.
        if (progress != null && state.searchInProgress) {
            // The phase picks which status string is shown, and the module abbreviation is
            // inserted into it. A null abbreviation inserts an empty string.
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
            // overallPercent is on a 0 to 100 scale and the indicator expects a 0 to 1 fraction.
            LinearProgressIndicator(
                progress = { progress.overallPercent / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // Composed only while a toast text exists. It is anchored to the last bounds the count
    // reported, so a change to those bounds moves the popup on the next recomposition.
    referencesCopiedToast?.let { references ->
        FoundCountCopyToast(references, foundCountTopLeftInParent.value)
    }
}

// Header action of the search dialog: opens the help page.
@Composable
private fun bibleSearchHelpAction(
    onEvent: (BibleSearchUiEvent) -> Unit,
    onDismiss: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // Pressing the button calls only onOpenHelp. The help dialog title serves as its content
    // description, and the tint uses the interface foreground colour.
    SquareIconButton(
        onClick = onOpenHelp,
        imageVector = FenvoVanIcons.menuHelp,
        contentDescription = stringResource(Res.string.help_dialog_title),
        tint = interfaceStyleColors().foreground,
    )
}
