package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import ua.fenvovan.mp.common.ui.layout.isLandscapeLayout

/**
 * Back is ignored while navigation is in progress. A hidden top bar is shown again first, so a
 * cancel is requested only when the bar is already visible.
 */
internal fun handleNotesSelectBack(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    if (state.navigationInProgress) return
    if (!state.topBarVisible) {
        onEvent(NotesSelectUiEvent.SetTopBarVisible(true))
    } else {
        onEvent(NotesSelectUiEvent.CancelRequested)
    }
}

@Composable
fun NotesSelectScreen(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
    onBack: () -> Unit,
) {
    if (state.cancelConfirmationVisible) {
        CancelSelectConfirmationDialog(
            onConfirm = { onEvent(NotesSelectUiEvent.CancelConfirmed) },
            onDismiss = { onEvent(NotesSelectUiEvent.CancelDismissed) },
        )
    }
    if (state.modulesMenuVisible) {
        // The module list is built only while the menu is visible.
        val modules = rememberInstalledModulesWithContext(state.navigationModuleMode)
        // On selection, the menu is hidden before the chosen module is reported.
        ModulesPopupMenu(
            modules = modules,
            expanded = true,
            onDismiss = { onEvent(NotesSelectUiEvent.HideModulesMenu) },
            onSelect = {
                onEvent(NotesSelectUiEvent.HideModulesMenu)
                onEvent(NotesSelectUiEvent.ModuleMenuItemSelected(it))
            },
        )
    }
    // maxWidth is measured inside the system bar padding, so the width cap below applies to the
    // usable area.
    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .systemBarsPadding(),
    ) {
        // On wide screens the content is capped at a responsive width and centred.
        Column(
            modifier =
                Modifier
                    .widthIn(max = responsiveContentMaxWidth(maxWidth))
                    .fillMaxSize()
                    .align(Alignment.Center),
        ) {
            NotesSelectTopBar(
                visible = state.topBarVisible,
                libraryTitle = state.libraryTitle,
                markerMode = state.markerMode,
                markerBookName = state.markerBookName,
                markerFirstChapter = state.markerFirstChapter,
                selectedCount = state.selectedCount,
                onEvent = onEvent,
                onBack = onBack,
            )
            NotesSelectBody(
                state = state,
                onEvent = onEvent,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}

@Composable
private fun NotesSelectBody(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // Landscape puts the list and preview side by side; otherwise they are stacked, with the
        // list on top.
        val landscape = isLandscapeLayout(maxWidth, maxHeight)
        val density = LocalDensity.current
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        // Share of the split given to the list, kept between 15% and 80%
        val listFraction = (state.listAreaPercentage / 100f).coerceIn(0.15f, 0.8f)
        if (landscape) {
            Row(modifier = Modifier.fillMaxSize()) {
                // The list and preview weights always sum to 1, and the divider takes its own
                // size. A stored 90 clamps to 0.8, leaving 0.2 for the preview. The divider still
                // receives the raw, unclamped percentage.
                Box(modifier = Modifier.weight(listFraction).fillMaxHeight()) {
                    NotesSelectList(state, onEvent)
                }
                // The divider gets the container width here and the height when stacked, so the
                // pixel length always matches the split axis.
                NotesSelectDivider(
                    true,
                    state.listAreaPercentage,
                    containerWidthPx,
                    remember(onEvent) {
                        { percentage: Float -> NotesSelectBodyListPercentageChanged(onEvent, percentage) }
                    },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.CommitListAreaPercentage) } },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.ResetListAreaPercentage) } },
                )
                Box(modifier = Modifier.weight(1f - listFraction).fillMaxHeight()) {
                    NotesSelectPreview(state)
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.weight(listFraction).fillMaxWidth()) {
                    NotesSelectList(state, onEvent)
                }
                NotesSelectDivider(
                    false,
                    state.listAreaPercentage,
                    containerHeightPx,
                    remember(onEvent) {
                        { percentage: Float -> NotesSelectBodyPreviewPercentageChanged(onEvent, percentage) }
                    },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.CommitListAreaPercentage) } },
                    remember(onEvent) { { onEvent(NotesSelectUiEvent.ResetListAreaPercentage) } },
                )
                Box(modifier = Modifier.weight(1f - listFraction).fillMaxWidth()) {
                    NotesSelectPreview(state)
                }
            }
        }
    }
}

@Composable
private fun NotesSelectList(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // Both book name resolvers ignore any argument other than the absolute book number.
    NotesSelectListPane(
        books = state.books,
        resolvedBookName = { abs -> bookNameForAbsolute(abs, state) },
        selectedAbsoluteBookNumbers = state.selectedAbsoluteBookNumbers,
        markerMode = state.markerMode,
        markerAbsoluteBookNumber = state.markerAbsoluteBookNumber,
        listVisible = state.listVisible,
        chaptersVisible = state.chaptersVisible,
        detailAbsoluteBookNumber = state.detailAbsoluteBookNumber,
        detailBookName = state.detailBookName,
        detailChapters = state.detailChapters,
        selectedChapterNumbers = state.selectedChapterNumbers,
        chapterVerseMaxNumbers = state.chapterVerseMaxNumbers,
        verseStartingNumbers = state.verseStartingNumbers,
        listScrollPosition = state.listScrollPosition,
        listScrollOffset = state.listScrollOffset,
        resolveBookName = { abs, _ -> bookNameForAbsolute(abs, state) },
        onBookRowClick = { abs -> onEvent(NotesSelectUiEvent.BookClicked(abs)) },
        onBookTitleClick = { abs -> onEvent(NotesSelectUiEvent.BookTitleClicked(abs)) },
        onBackFromChapters = { onEvent(NotesSelectUiEvent.BackFromChapters) },
        onSelectAllChapters = { onEvent(NotesSelectUiEvent.SelectAllChapters) },
        onClearAllChapters = { onEvent(NotesSelectUiEvent.ClearAllChapters) },
        onChapterRowClick = { chapter ->
            onEvent(NotesSelectUiEvent.ChapterClicked(chapter))
        },
        onListScrollPositionChanged = { position, offset ->
            onEvent(NotesSelectUiEvent.ListScrollPositionChanged(position, offset))
        },
    )
}

@Composable
private fun NotesSelectPreview(state: NotesSelectUiState) {
    NotesSelectPreview(
        selectedItems = state.selectedItems,
        markerMode = state.markerMode,
        markerBookName = state.markerBookName,
        markerFirstChapter = state.markerFirstChapter,
        searchResultsText = state.searchResultsText,
        searchQuery = state.searchQuery,
        scrollSnapshot = state.previewScrollSnapshot,
        chapterChunks = state.previewChapterChunks,
        selection = state.previewSelection,
    )
}

/**
 * The side-by-side divider's value is stored unchanged as the list share.
 */
private fun NotesSelectBodyListPercentageChanged(
    onEvent: (NotesSelectUiEvent) -> Unit,
    percentage: Float,
) {
    onEvent(NotesSelectUiEvent.ListAreaPercentageChanged(percentage))
}

private fun NotesSelectBodyPreviewPercentageChanged(
    onEvent: (NotesSelectUiEvent) -> Unit,
    percentage: Float,
) {
    // The stacked divider's value is flipped before it is stored as the list share, so 30 from the
    // divider is stored as 70.
    onEvent(NotesSelectUiEvent.ListAreaPercentageChanged(100f - percentage))
}
