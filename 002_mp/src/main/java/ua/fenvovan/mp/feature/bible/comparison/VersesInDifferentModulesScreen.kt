/*
 * Draws the dialog that compares verses across modules: a header with a modules-picker button and
 * an overflow menu of three toggles, a copy and share action bar, and a body that shows progress,
 * an empty message or a scrollable list of items. All user actions go out through onEvent as
 * VersesInDifferentModulesUiEvent values. The screen's only local state is the list scroll state
 * and the delayed loading flag. Everything else is read from state and state.preferences on each
 * recomposition, so changes made through onEvent show up only when the caller passes in a new
 * state.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.rememberDelayedVisibility
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.DialogActionsOverflowMenu
import ua.fenvovan.mp.common.ui.dialog.DialogOverflowAction
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_strong_number_usage_show_explanations
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_empty
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_modules_cd
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_progress
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_show_descriptions
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_show_every_item_position
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_title

/** Dialog "Verses in different modules". */
@Composable
fun VersesInDifferentModulesScreen(
    hostSize: IntSize,
    state: VersesInDifferentModulesState,
    versesSharingPreferences: VersesSharingPreferences,
    onEvent: (VersesInDifferentModulesUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Display toggles such as copying on click, module descriptions and per-item positions are
    // read from here. showingExplanations is the one toggle read from state itself.
    val preferences = state.preferences

    val titleText = stringResource(Res.string.verses_in_different_modules_title)

    // Both progress indicators check showLoading instead of state.loading, so they follow whatever
    // visibility rules rememberDelayedVisibility applies to the loading flag.
    val showLoading = rememberDelayedVisibility(state.loading)

    // The bar is hidden only while loading with no items yet. For example, loading with 0 items
    // gives false, loading with 3 items gives true, and finished with 0 items gives true, so the
    // bar sits above the empty message.
    val showingTapActionBar = !state.loading || state.items.isNotEmpty()
    // When the bar is shown the scaffold adds only a bottom margin. Horizontal padding is then
    // applied by each child: the bar through contentPadding, and the progress bar and empty
    // message through their own modifiers.
    val bodyPadding =
        if (showingTapActionBar) {
            PaddingValues(bottom = windowMarginDp())
        } else {
            dialogListBodyPadding()
        }

    // This is invoked first inside content, so the bar sits above whichever body branch is chosen
    // below.
    val tapActionBar: @Composable () -> Unit = {
        if (showingTapActionBar) {
            // This is computed before the branch so the summary text is ready for leadingContent.
            // It is displayed only when per-item positions are switched off.
            val selectedPositionsText = state.selectedPositionsText()
            val showingPositions = preferences.showingEveryItemPosition
            FoundItemsTapActionBar(
                copyingOnClick = preferences.copyingOnClick,
                selectedCount = state.selectedIndexes.size,
                onCopyingOnClickChanged = { enabled ->
                    onEvent(VersesInDifferentModulesUiEvent.CopyingOnClickChanged(enabled))
                },
                onCopyLongClick = {
                    onEvent(VersesInDifferentModulesUiEvent.CopyCheckboxLongClick)
                },
                onShareClick = { onEvent(VersesInDifferentModulesUiEvent.ShareSelected) },
                onShareLongClick = { onEvent(VersesInDifferentModulesUiEvent.OpenShareSettings) },
                contentPadding = PaddingValues(horizontal = dialogHorizontalPadding()),
                leadingContent =
                    if (showingPositions) {
                        // When every item shows its own position, the bar has no leading summary
                        // of the selected positions.
                        null
                    } else {
                        {
                            // weight(1f) lets the summary fill the width left beside the bar's
                            // controls, and the vertical padding sets the bar's height for this
                            // text.
                            Text(
                                text = selectedPositionsText,
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .padding(vertical = UiDimensions.spaceSm),
                                color = colors.foreground,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    },
            )
        }
    }

    // The ids in the overflow actions must match the strings in the onActionClick when block,
    // because a click on an id missing there does nothing. The modules icon switches on whether
    // selection comes from a module set.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        contentPadding = bodyPadding,
        header = {
            TaskDialogTitleHeader(
                title = titleText,
                onDismiss = onDismiss,
                actions = {
                    SquareIconButton(
                        onClick = { onEvent(VersesInDifferentModulesUiEvent.OpenModulesPicker) },
                        imageVector = if (preferences.selectionFromModuleSet) FenvoVanIcons.playlistAddCheck else FenvoVanIcons.formatListBulleted,
                        contentDescription = stringResource(Res.string.verses_in_different_modules_modules_cd),
                        tint = colors.foreground,
                    )
                    DialogActionsOverflowMenu(
                        listOf(
                            DialogOverflowAction(
                                id = "show_descriptions",
                                label = Res.string.verses_in_different_modules_show_descriptions,
                                checked = preferences.showingModuleDescriptions,
                            ),
                            DialogOverflowAction(
                                id = "show_explanations",
                                label = Res.string.item_strong_number_usage_show_explanations,
                                checked = state.showingExplanations,
                            ),
                            DialogOverflowAction(
                                id = "show_every_item_position",
                                label = Res.string.verses_in_different_modules_show_every_item_position,
                                checked = preferences.showingEveryItemPosition,
                            ),
                        ),
                        onActionClick = { actionId ->
                            when (actionId) {
                                "show_descriptions" ->
                                    onEvent(VersesInDifferentModulesUiEvent.ToggleShowDescriptions)

                                "show_explanations" ->
                                    onEvent(VersesInDifferentModulesUiEvent.ToggleShowExplanations)

                                "show_every_item_position" ->
                                    onEvent(VersesInDifferentModulesUiEvent.ToggleShowEveryItemPosition)
                            }
                        },
                    )
                },
            )
        },
        content = {
            tapActionBar()
            when {
                // Поки йде завантаження й елементів ще немає — показуємо лише прогрес.
                state.loading && state.items.isEmpty() -> {
                    // If showLoading is false, this branch draws nothing, so the body stays blank
                    // until the indicator is allowed to appear.
                    if (showLoading) {
                        Column(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = dialogHorizontalPadding()),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Text(
                                text = stringResource(Res.string.verses_in_different_modules_progress),
                                color = colors.ancillaryText,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The progress is clamped to the 0..1 range, so a value of 1.3 draws
                            // as full and -0.2 draws as empty.
                            LinearProgressIndicator(
                                progress = { state.progress.coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                // Because the first branch already catches loading with no items, this case is
                // reached only after loading has finished with nothing found.
                state.items.isEmpty() -> {
                    EmptyListMessage(
                        text = stringResource(Res.string.verses_in_different_modules_empty),
                        modifier =
                            Modifier
                                .padding(horizontal = dialogHorizontalPadding())
                                .padding(vertical = 16.dp),
                    )
                }
                else -> {
                    // The list branch is reached once at least one item exists. Loading may still
                    // be running, and in that case the progress bar appears above the list.
                    Column(modifier = Modifier.fillMaxSize()) {
                        // Progress-bar над списком — під час завантаження.
                        if (showLoading) {
                            LinearProgressIndicator(
                                progress = { state.progress.coerceIn(0f, 1f) },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = dialogHorizontalPadding())
                                        .padding(bottom = 8.dp),
                            )
                        }
                        // The scroll state is remembered inside this branch, so it resets whenever
                        // the body switches to the progress or empty branch and back again.
                        val listState = rememberLazyListState()
                        // Якщо список на самому початку, при зміні елементів утримуємо його на початку.
                        val sourceItems = state.items
                        // Keying remember on the items makes this block run again during
                        // composition each time the list changes by equality, before the
                        // LazyColumn lays out the new items.
                        remember(sourceItems) {
                            // Reading the scroll position without observation keeps the screen
                            // from recomposing on every scroll.
                            Snapshot.withoutReadObservation {
                                // The list counts as at its head only when the first item is fully
                                // at the top. Index 0 with offset 0 gives true, while index 0 with
                                // offset 5 gives false.
                                val atHead =
                                    listState.firstVisibleItemIndex == 0 &&
                                        listState.firstVisibleItemScrollOffset == 0
                                if (atHead) {
                                    // With keyed items, a LazyColumn keeps the previously first
                                    // item in view, so new items inserted ahead of it would land
                                    // above the viewport. Requesting item 0 keeps a list that was
                                    // at its top pinned to the new head.
                                    listState.requestScrollToItem(0)
                                }
                            }
                        }
                        // The Box lets the scroll bar be drawn over the list instead of taking
                        // space beside it.
                        Box(modifier = Modifier.fillMaxSize()) {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = listState,
                            ) {
                                // Each abbreviation must be unique among the items, because a
                                // LazyColumn rejects duplicate keys. The key also lets the scroll
                                // position follow an item when the list is reordered or grows. The
                                // item content builder takes the whole list and is then called
                                // with this item scope and the index.
                                itemsIndexed(
                                    state.items,
                                    key = { _, item -> item.abbreviation },
                                ) { index, verse ->
                                    VersesInDifferentModulesItemContent(
                                        items = state.items,
                                        state = state,
                                        preferences = preferences,
                                        colors = colors,
                                        onEvent = onEvent,
                                    )(this, index)
                                }
                            }
                            // The scroll bar reads the same listState as the LazyColumn, so it
                            // follows the list's position, including the jumps to the top made
                            // above.
                            LazyListScrollBar(state = listState)
                        }
                    }
                }
            }
        },
    )
}
