package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntRect
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SearchFieldFontStyle
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.domain.bible.search.BibleSearchProgressPhase
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsItemLongPress
import ua.fenvovan.mp.feature.module.search.ModuleSelectionForSearch
import ua.fenvovan.mp.feature.module.search.SearchTaskControls
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_search_status_formatting
import ua.fenvovan.mp.shared.generated.resources.bible_search_status_indexing
import ua.fenvovan.mp.shared.generated.resources.bible_search_status_searching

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
