/*
 * Renders the memorize feature as one of several pages chosen from state.direction: an exercise,
 * settings, the speech substitutions editor, a passage preview, or the passage list. Each page
 * receives onEvent, and the pages drawn here send every user action as a MemorizeUiEvent through
 * it; onDownloadMoreModules is only handed on to the module button. The list page has a selection
 * mode entered by long press, in which the header buttons switch to move and delete. The list and
 * preview pages show yes/no dialogs whenever the matching flag in the state is set.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.module.WindowModuleQuickSelectionInput
import ua.fenvovan.mp.feature.memorize.exercise.MemorizeExerciseScreen
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_no
import ua.fenvovan.mp.shared.generated.resources.button_yes
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.memorize_collections_title
import ua.fenvovan.mp.shared.generated.resources.memorize_confirm_delete_passage
import ua.fenvovan.mp.shared.generated.resources.memorize_confirm_delete_passages
import ua.fenvovan.mp.shared.generated.resources.memorize_confirm_move_passages
import ua.fenvovan.mp.shared.generated.resources.memorize_delete_cd
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_first_letter
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_recitation
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_text_ordering
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_title_word_hiding
import ua.fenvovan.mp.shared.generated.resources.memorize_list_memorized
import ua.fenvovan.mp.shared.generated.resources.memorize_list_to_memorize
import ua.fenvovan.mp.shared.generated.resources.memorize_mark_memorized
import ua.fenvovan.mp.shared.generated.resources.memorize_memorize_again
import ua.fenvovan.mp.shared.generated.resources.memorize_move_cd
import ua.fenvovan.mp.shared.generated.resources.memorize_open_in_bible
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_title
import ua.fenvovan.mp.shared.generated.resources.memorize_title

/**
 * Memorize route screen: shows the page of [MemorizeState.direction] and sends every action
 * through [onEvent].
 */
@Composable
fun MemorizeScreen(
    state: MemorizeState,
    onEvent: (MemorizeUiEvent) -> Unit,
    windowQuickSelectInput: WindowModuleQuickSelectionInput,
    hostSize: IntSize,
    onDownloadMoreModules: () -> Unit,
) {
    // Copied into locals so the null checks in the branches below smart-cast them to non-null.
    val exercise = state.exercise
    val editor = state.speechSubstitutionsEditor
    val preview = state.preview
    // The first matching branch wins. A direction whose data is null falls through to the list
    // page, e.g. direction EXERCISE with exercise null shows the list.
    when {
        state.direction == MemorizeDirection.EXERCISE && exercise != null ->
            MemorizeExerciseScreen(hostSize = hostSize, exercise = exercise, onEvent = onEvent)
        // Settings needs no extra data, so this branch has no null check.
        state.direction == MemorizeDirection.SETTINGS ->
            MemorizeSettingsScreen(hostSize = hostSize, settings = state.settings, onEvent = onEvent)
        state.direction == MemorizeDirection.SPEECH_SUBSTITUTIONS && editor != null ->
            MemorizeSpeechSubstitutionsScreen(hostSize = hostSize, editor = editor, onEvent = onEvent)
        state.direction == MemorizeDirection.PREVIEW && preview != null ->
            MemorizePreviewPage(preview, state, onEvent, windowQuickSelectInput, hostSize, onDownloadMoreModules)
        else -> MemorizeListPage(state, onEvent, hostSize)
    }
}

/**
 * combinedClickable, used for the long press on rows, needs this opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MemorizeListPage(
    state: MemorizeState,
    onEvent: (MemorizeUiEvent) -> Unit,
    hostSize: IntSize,
) {
    val colors = interfaceStyleColors()
    // Dismissing the scaffold first leaves selection mode when it is on, and closes the screen
    // only otherwise.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = {
            if (state.selectionMode) onEvent(MemorizeUiEvent.ExitSelection) else onEvent(MemorizeUiEvent.Close)
        },
        header = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Outside selection mode the title and collection label are joined with a space,
                // and trim drops the stray space when the label is empty; weight(1f) keeps the
                // buttons at the end.
                Text(
                    text = if (state.selectionMode) {
                        // In selection mode the title is just the number of selected passages.
                        state.selectedIds.size.toString()
                    } else {
                        "${stringResource(Res.string.memorize_title)} ${state.titleCollectionLabel}".trim()
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = UiDimensions.spaceMd),
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.foreground,
                )
                // Selection mode swaps the collections and settings buttons for move and delete;
                // the dialogs below show only when showMoveConfirm or showDeleteConfirm is set in
                // the state.
                if (state.selectionMode) {
                    SquareIconButton(
                        onClick = { onEvent(MemorizeUiEvent.MoveSelectedToOpposite) },
                        imageVector = FenvoVanIcons.driveFileMove,
                        contentDescription = stringResource(Res.string.memorize_move_cd),
                    )
                    SquareIconButton(
                        onClick = { onEvent(MemorizeUiEvent.DeleteSelectedClicked) },
                        imageVector = FenvoVanIcons.delete,
                        contentDescription = stringResource(Res.string.memorize_delete_cd),
                    )
                } else {
                    SquareIconButton(
                        onClick = { onEvent(MemorizeUiEvent.OpenCollectionsManager) },
                        imageVector = FenvoVanIcons.folder,
                        contentDescription = stringResource(Res.string.memorize_collections_title),
                    )
                    SquareIconButton(
                        onClick = { onEvent(MemorizeUiEvent.OpenSettings) },
                        imageVector = FenvoVanIcons.menuSettings,
                        contentDescription = stringResource(Res.string.memorize_settings_title),
                    )
                }
                // Unlike dismissing the scaffold, this button sends Close even in selection mode.
                SquareIconButton(
                    onClick = { onEvent(MemorizeUiEvent.Close) },
                    imageVector = FenvoVanIcons.close,
                    contentDescription = stringResource(Res.string.dialog_close),
                )
            }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
            MemorizeListMode.entries.forEach { mode ->
                val label = when (mode) {
                    MemorizeListMode.TO_MEMORIZE -> stringResource(Res.string.memorize_list_to_memorize)
                    MemorizeListMode.MEMORIZED -> stringResource(Res.string.memorize_list_memorized)
                }
                // The current mode is drawn as the primary button with a click that does nothing;
                // the others send ListModeSelected.
                if (mode == state.listMode) {
                    PrimaryActionButton(onClick = {}) { Text(label) }
                } else {
                    SecondaryActionButton(onClick = { onEvent(MemorizeUiEvent.ListModeSelected(mode)) }) { Text(label) }
                }
            }
        }
        // Shows state.filterText; each edit goes out as FilterTextChanged and appears once the
        // state carries it.
        SearchFilterTextField(
            value = state.filterText,
            onValueChange = { text -> onEvent(MemorizeUiEvent.FilterTextChanged(text)) },
            modifier = Modifier.fillMaxWidth(),
        )
        // weight(1f, fill = false) lets the list take at most the remaining height but shrink to
        // its rows when they are fewer.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
            // Rows are keyed by passage id, which keeps each row's identity when the list
            // reorders; ids must be unique, as duplicate keys make LazyColumn throw.
            items(state.items, key = { item -> item.passage.id }) { item ->
                val id = item.passage.id
                val selected = id in state.selectedIds
                // A click toggles the row in selection mode and opens the passage otherwise; a
                // long click always sends EnterSelection for that row.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = {
                                if (state.selectionMode) {
                                    onEvent(MemorizeUiEvent.ToggleItemSelection(id))
                                } else {
                                    onEvent(MemorizeUiEvent.ItemClicked(id))
                                }
                            },
                            onLongClick = { onEvent(MemorizeUiEvent.EnterSelection(id)) },
                        )
                        .padding(vertical = UiDimensions.spaceSm),
                ) {
                    // Selected rows show their reference in the primary action color, the only
                    // selection mark on the row.
                    Text(
                        text = item.referenceLabel,
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (selected) colors.primaryActionBackground else colors.foreground,
                    )
                    // The tags line appears only when the passage has tags, joined by comma and
                    // space.
                    if (item.passage.tags.isNotEmpty()) {
                        Text(
                            text = item.passage.tags.joinToString(", "),
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.ancillaryText,
                        )
                    }
                }
            }
        }
    }

    // Drawn after the scaffold; the message is formatted with the number of selected passages.
    if (state.showDeleteConfirm) {
        MemorizeConfirmDialog(
            text = stringResource(Res.string.memorize_confirm_delete_passages, state.selectedIds.size),
            onConfirm = { onEvent(MemorizeUiEvent.ConfirmDeleteSelected) },
            onDismiss = { onEvent(MemorizeUiEvent.DismissDeleteConfirm) },
        )
    }
    // Same as the delete dialog, for moving the selected passages.
    if (state.showMoveConfirm) {
        MemorizeConfirmDialog(
            text = stringResource(Res.string.memorize_confirm_move_passages, state.selectedIds.size),
            onConfirm = { onEvent(MemorizeUiEvent.ConfirmMoveSelected) },
            onDismiss = { onEvent(MemorizeUiEvent.DismissMoveConfirm) },
        )
    }
}

/**
 * Preview of one passage: its text, a button for each exercise type, and the memorized and
 * open-in-Bible actions.
 */
@Composable
private fun MemorizePreviewPage(
    preview: MemorizePreviewState,
    state: MemorizeState,
    onEvent: (MemorizeUiEvent) -> Unit,
    windowQuickSelectInput: WindowModuleQuickSelectionInput,
    hostSize: IntSize,
    onDownloadMoreModules: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Dismissing the preview sends BackFromPreview, while the header close button sends Close for
    // the whole screen.
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = { onEvent(MemorizeUiEvent.BackFromPreview) },
        header = {
            MemorizeNestedPageHeader(
                title = preview.referenceLabel,
                onBack = { onEvent(MemorizeUiEvent.BackFromPreview) },
                onClose = { onEvent(MemorizeUiEvent.Close) },
            ) {
                // Shows the passage's own module abbreviation; picking another sends
                // ModuleSelected, and the full picker is opened through OpenModuleSelection.
                MemorizeModuleButton(
                    abbreviation = preview.passage.bibleModuleAbbr,
                    quickSelectionInput = windowQuickSelectInput,
                    onModuleSelected = { abbreviation -> onEvent(MemorizeUiEvent.ModuleSelected(abbreviation)) },
                    onDownloadMore = onDownloadMoreModules,
                    onOpenFullPicker = { onEvent(MemorizeUiEvent.OpenModuleSelection) },
                )
                // Only requests deletion; the confirm dialog below appears when
                // showDeletePreviewConfirm is set.
                SquareIconButton(
                    onClick = { onEvent(MemorizeUiEvent.RequestDeletePreviewPassage) },
                    imageVector = FenvoVanIcons.delete,
                    contentDescription = stringResource(Res.string.memorize_delete_cd),
                )
            }
        },
    ) {
        // Scrolls when text and buttons exceed the height; fill = false lets the page shrink to
        // its content.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm),
        ) {
            // Only the text of each span is used, joined with no separator, so any styling the
            // spans carry is not shown.
            Text(
                text = preview.verseTextSpans.joinToString("") { span -> span.text },
                style = MaterialTheme.typography.bodyLarge,
                color = colors.foreground,
            )
            // One button per ExerciseType in enum order; the exhaustive when means a new type
            // needs a title here before it compiles.
            ExerciseType.entries.forEach { type ->
                val label = when (type) {
                    ExerciseType.WORD_HIDING -> stringResource(Res.string.memorize_exercise_title_word_hiding)
                    ExerciseType.TEXT_ORDERING -> stringResource(Res.string.memorize_exercise_title_text_ordering)
                    ExerciseType.FIRST_LETTER -> stringResource(Res.string.memorize_exercise_title_first_letter)
                    ExerciseType.RECITATION -> stringResource(Res.string.memorize_exercise_title_recitation)
                }
                SecondaryActionButton(onClick = { onEvent(MemorizeUiEvent.StartExercise(type)) }) { Text(label) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                // Only one of the two buttons shows, chosen by isMemorized: memorized passages
                // offer memorize again, the others mark memorized.
                if (preview.passage.isMemorized) {
                    SecondaryActionButton(onClick = { onEvent(MemorizeUiEvent.MemorizeAgain) }) {
                        Text(stringResource(Res.string.memorize_memorize_again))
                    }
                } else {
                    SecondaryActionButton(onClick = { onEvent(MemorizeUiEvent.MarkMemorized) }) {
                        Text(stringResource(Res.string.memorize_mark_memorized))
                    }
                }
                SecondaryActionButton(onClick = { onEvent(MemorizeUiEvent.OpenInBible) }) {
                    Text(stringResource(Res.string.memorize_open_in_bible))
                }
            }
        }
    }

    // The message is formatted with the passage's reference label.
    if (state.showDeletePreviewConfirm) {
        MemorizeConfirmDialog(
            text = stringResource(Res.string.memorize_confirm_delete_passage, preview.referenceLabel),
            onConfirm = { onEvent(MemorizeUiEvent.ConfirmDeletePreviewPassage) },
            onDismiss = { onEvent(MemorizeUiEvent.DismissDeletePreviewConfirm) },
        )
    }
}

/**
 * Yes/no dialog shared by the delete and move confirmations; No and a dismiss request outside the
 * buttons both call onDismiss.
 */
@Composable
private fun MemorizeConfirmDialog(
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = onConfirm) { Text(stringResource(Res.string.button_yes)) }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) { Text(stringResource(Res.string.button_no)) }
        },
        text = { Text(text) },
    )
}
