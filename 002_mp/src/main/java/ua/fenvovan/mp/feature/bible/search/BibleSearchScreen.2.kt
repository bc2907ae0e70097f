/*
 * Renders the Bible search screen in two overloads. The first lays out, top to bottom, the module
 * selection, the search controls with the found items and selection actions, and a phase and
 * percent progress bar while a search runs. Over that column it shows a short-lived toast that
 * lists the copied references at the position the controls report for the found count. A pair of
 * remembered values drives the toast: its text, and a nonce that lets only the newest timer clear
 * it. The second overload wraps the results in a TaskDialog with a title header, a results list
 * for both compact and expanded layouts, and footer action buttons, sending every user action to
 * onEvent.
 */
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

// Losing versions of BibleSearchScreen (other state models and search controls); the host calls
// the version in BibleSearchScreen.kt.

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
    // The interface colors are resolved once per composition from the style preferences and passed
    // down to the found-items content and the selection actions.
    val stylePreferences = LocalStylePreferences.current
    val colors = resolveInterfaceStyleColors(stylePreferences.interfaceStyle)
    // This is derived from the selectedIndexes parameter. It decides which references the toast
    // lists and when the toast is cleared.
    val hasSelection = selectedIndexes.isNotEmpty()

    // A null value means no toast is shown. The value survives recomposition because it is
    // remembered.
    val copyToastText = remember { mutableStateOf<String?>(null) }
    // It starts at IntRect.Zero and is replaced whenever the search controls report where the
    // found count sits. The toast is positioned with whatever value is current, including Zero if
    // nothing has been reported yet.
    var foundCountBounds by remember { mutableStateOf(IntRect.Zero) }
    // Each toast timer captures this counter. Any later increment makes older timers stale, so
    // they no longer clear the text.
    val copyToastTimerNonce = remember { mutableStateOf(0) }
    // The effect restarts on every change of copyToastNonce, which cancels the previous run's
    // delay. A nonce of zero or below is treated as "nothing copied yet" and shows no toast.
    LaunchedEffect(copyToastNonce) {
        if (copyToastNonce <= 0) return@LaunchedEffect
        // The toast names the copied references: the selected verses, or every displayed one when
        // none is selected.
        copyToastText.value = selectedIndexes.ifEmpty { state.displayedVerses.indices.toSet() }
            .mapNotNull { state.displayedVerses.getOrNull(it) }
            .joinToString(", ") { "${it.bookShortName} ${it.chapter}:${it.verse}" }
        // Worked example: the counter goes from 3 to 4 and this run remembers 4. If the selection
        // is cleared before the delay ends, the counter becomes 5, and this run leaves the text
        // alone when it wakes.
        copyToastTimerNonce.value += 1
        val myTimer = copyToastTimerNonce.value
        // The text stays visible for INTERFACE_FEEDBACK_TOAST_DURATION_MS unless the effect is
        // cancelled or the counter moves on.
        delay(INTERFACE_FEEDBACK_TOAST_DURATION_MS)
        if (myTimer == copyToastTimerNonce.value) copyToastText.value = null
    }
    // This also runs on first composition. With nothing selected it bumps the counter and clears
    // text that is already null.
    LaunchedEffect(hasSelection) {
        // Losing the selection hides the toast at once. The increment keeps any pending timer from
        // matching afterwards.
        if (!hasSelection) {
            copyToastTimerNonce.value += 1
            copyToastText.value = null
        }
    }

    // The toast text is read once here, so the later let works on one stable snapshot of the
    // state.
    val referencesCopiedToast = copyToastText.value
    // The toast is composed after the Column inside the Surface, so it is laid over the search
    // content rather than below it.
    Surface(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Each module-selection callback only forwards a matching BibleSearchUiEvent. The last
            // argument is !searchInProgress, so it turns false while a search is running.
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

            // The arguments are positional, so their order must match SearchTaskControls. Notable
            // values: the literal true, the copy count taken from state.selectedIndexes.size, the
            // total passed as text, and the found items rendered by BibleSearchContent in the
            // foundItems slot.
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
                    // With a total of 0 no handler is passed, so the copy-references action has
                    // nothing to call.
                    null
                },
                onFoundCountBoundsChanged = { foundCountBounds = it },
            ) {
                // The trailing content slot of SearchTaskControls holds the selection actions.
                // They receive hasSelection, computed from the selectedIndexes parameter.
                BibleSearchSelectionActions(
                    hasSelection = hasSelection,
                    onEvent = onEvent,
                    colors = colors,
                )
            }

            // The value is copied into a local so it can be smart-cast to non-null in the check
            // below.
            val progress = state.progress
            // Both conditions are required. Progress left over from a finished search is hidden
            // once searchInProgress turns false.
            if (progress != null && state.searchInProgress) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = dialogHorizontalPadding()),
                ) {
                    // The phase picks the status string. The module abbreviation is its format
                    // argument, and null becomes an empty string.
                    Text(
                        text = stringResource(
                            when (progress.phase) {
                                // The when is written without an else, so a new
                                // BibleSearchProgressPhase value would need a branch here to
                                // compile.
                                BibleSearchProgressPhase.INDEXING -> Res.string.bible_search_status_indexing
                                BibleSearchProgressPhase.SEARCHING -> Res.string.bible_search_status_searching
                                BibleSearchProgressPhase.FORMATTING -> Res.string.bible_search_status_formatting
                            },
                            progress.moduleAbbreviation ?: "",
                        ),
                        color = colors.ancillaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The percentage is scaled to a fraction, so 45 becomes 0.45f. Passing a
                    // lambda means the value is read when the bar draws.
                    LinearProgressIndicator(
                        progress = { progress.overallPercent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }

        // The toast is shown only while the text is non-null. It is placed using foundCountBounds
        // as last reported.
        referencesCopiedToast?.let { references ->
            FoundCountCopyToast(references, foundCountBounds)
        }
    }
}

/**
 * This overload hosts the search in a TaskDialog and forwards passage opening, help, and dismissal
 * to the caller.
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
    // The compact and expanded slots build the same results list with the same callbacks. The
    // callbacks are wrapped in remember(onEvent) so their lambdas stay the same instances until
    // onEvent changes. The footer gets uiState, onEvent, onOpenHelp and onDismiss unchanged.
    TaskDialog(
        modifier = modifier,
        title = {
            TaskDialogTitleHeader(
                title = stringResource(Res.string.bible_search_title),
                // Closing the dialog also cancels a search that is still running.
                onDismiss = remember(onEvent, onDismiss) {
                    {
                        // The cancel event is sent before onDismiss. The search is told to stop
                        // before the dialog goes away.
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

