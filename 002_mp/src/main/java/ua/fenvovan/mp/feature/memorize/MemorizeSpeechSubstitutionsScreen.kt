/*
 * Draws the speech-substitution editor as a dialog. Its header holds back, close and add actions
 * and a filter field. Its body shows a spinner, an empty message or a scrollable list of
 * recognized-word and substitution pairs. A separate edit dialog appears while a draft exists. The
 * screen keeps no state of its own: it reads MemorizeSpeechSubstitutionsEditorState on each
 * recomposition and sends every user action out as a MemorizeUiEvent through onEvent. The next
 * editor state then decides what is drawn, including whether the draft dialog stays open.
 */
package ua.fenvovan.mp.feature.memorize

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.dialog.ManagedListItem
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.dialog_action_edit
import ua.fenvovan.mp.shared.generated.resources.memorize_delete_cd
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogAddIconButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.common_cancel
import ua.fenvovan.mp.shared.generated.resources.common_save
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_substitution_add
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_substitution_candidate
import ua.fenvovan.mp.shared.generated.resources.memorize_exercise_substitution_recognized
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_substitutions_empty
import ua.fenvovan.mp.shared.generated.resources.memorize_settings_substitutions_title
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd

/**
 * The screen is stateless. hostSize is passed straight to TaskDialogScaffold, and editor is only
 * read. Any change, such as filtering, adding, editing or deleting, happens only after the caller
 * handles the emitted event and supplies a new editor.
 */
@Composable
fun MemorizeSpeechSubstitutionsScreen(
    hostSize: IntSize,
    editor: MemorizeSpeechSubstitutionsEditorState,
    onEvent: (MemorizeUiEvent) -> Unit,
) {
    interfaceStyleColors()
    // The padding is computed once and handed to the scaffold as its contentPadding, so the list
    // body and the empty message share the same insets.
    val listPadding = dialogListBodyPadding()
    TaskDialogScaffold(
        hostSize = hostSize,
        // An open draft is dismissed first; otherwise the whole screen closes.
        onDismiss = {
            if (editor.draft != null) {
                onEvent(MemorizeUiEvent.DismissSpeechSubstitutionDraft)
            } else {
                onEvent(MemorizeUiEvent.Close)
            }
        },
        contentPadding = listPadding,
        header = {
            val subtitle = stringResource(Res.string.memorize_settings_substitutions_title)
            MemorizeNestedPageHeader(
                title = subtitle,
                onBack = { onEvent(MemorizeUiEvent.BackFromSpeechSubstitutionsEditor) },
                onClose = { onEvent(MemorizeUiEvent.Close) },
            ) {
                // While loading, the add button is left out of the header, so
                // StartAddSpeechSubstitution cannot be sent from here until loading ends.
                if (!editor.isLoading) {
                    TaskDialogAddIconButton(
                        onClick = { onEvent(MemorizeUiEvent.StartAddSpeechSubstitution) },
                        contentDescription = stringResource(Res.string.memorize_exercise_substitution_add),
                    )
                }
            }
            SearchFilterTextField(
                value = editor.filterText,
                onValueChange = { onEvent(MemorizeUiEvent.SpeechSubstitutionsFilterChanged(it)) },
                clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dialogHorizontalPadding())
                    .padding(bottom = UiDimensions.spaceSm),
            )
        },
        content = {
            when {
                // The when branches are checked in order, so loading wins over empty. An empty
                // rows list during loading still shows the spinner, not the empty message.
                editor.isLoading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // This branch is reached only when not loading. With no rows, the message replaces
                // the list entirely, so no LazyColumn or scroll bar is composed.
                editor.rows.isEmpty() -> {
                    EmptyListMessage(
                        text = stringResource(Res.string.memorize_settings_substitutions_empty),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dialogHorizontalPadding())
                            .padding(top = UiDimensions.spaceLg),
                    )
                }
                else -> {
                    // The list state is shared by the LazyColumn and LazyListScrollBar so the bar
                    // follows the list's scroll. It is remembered inside this branch, so it is
                    // forgotten whenever the screen switches to loading or empty, and the list
                    // then starts again at the top.
                    val listState = rememberLazyListState()
                    Box(Modifier.fillMaxSize()) {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Key joins both words with a NUL separator so each pair is unique.
                            items(editor.rows, key = { "${it.recognizedWord}\u0000${it.substitution}" }) { row ->
                                MemorizeSpeechSubstitutionRowItem(
                                    row = row,
                                    onEvent = onEvent,
                                )
                            }
                        }
                        // The bar is placed after the LazyColumn in the same Box, so it is drawn
                        // on top of the list rather than taking width from it.
                        LazyListScrollBar(state = listState)
                    }
                }
            }
        },
    )

    // The draft is copied into a local val so Kotlin can smart-cast it to non-null. A property
    // read from another object would not allow that cast.
    val draft = editor.draft
    if (draft != null) {
        // The dialog is composed after the scaffold, outside its content, and stays shown for as
        // long as editor.draft is non-null. Closing it after save or cancel therefore depends on
        // the handler clearing the draft in the next state.
        SpeechSubstitutionDraftDialog(
            draft = draft,
            onRecognizedChanged = { onEvent(MemorizeUiEvent.SpeechSubstitutionRecognizedChanged(it)) },
            onCandidateChanged = { onEvent(MemorizeUiEvent.SpeechSubstitutionCandidateChanged(it)) },
            onSave = { onEvent(MemorizeUiEvent.SaveSpeechSubstitutionDraft) },
            onDismiss = { onEvent(MemorizeUiEvent.DismissSpeechSubstitutionDraft) },
        )
    }
}

/**
 * Both text fields are controlled. Each shows the draft's current text, and each keystroke is only
 * forwarded as a callback. A typed character appears once the updated draft comes back in through
 * the editor state.
 */
@Composable
private fun SpeechSubstitutionDraftDialog(
    draft: MemorizeSpeechSubstitutionDraft,
    onRecognizedChanged: (String) -> Unit,
    onCandidateChanged: (String) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = onSave, enabled = draft.canSave) {
                Text(stringResource(Res.string.common_save))
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                Text(stringResource(Res.string.common_cancel))
            }
        },
        title = {
            Text(stringResource(Res.string.memorize_exercise_substitution_add))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                // This field edits the recognized word and reports each change through
                // onRecognizedChanged, which the screen turns into
                // SpeechSubstitutionRecognizedChanged.
                InterfaceOutlinedTextField(
                    value = draft.recognizedWord,
                    onValueChange = onRecognizedChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.memorize_exercise_substitution_recognized)) },
                )
                // This field edits the replacement text and reports through onCandidateChanged,
                // which becomes SpeechSubstitutionCandidateChanged.
                InterfaceOutlinedTextField(
                    value = draft.substitution,
                    onValueChange = onCandidateChanged,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(Res.string.memorize_exercise_substitution_candidate)) },
                )
            }
        },
    )
}

// One substitution row: tapping the word starts editing the pair, the button deletes it.
@Composable
private fun MemorizeSpeechSubstitutionRowItem(
    row: MemorizeSpeechSubstitutionRow,
    onEvent: (MemorizeUiEvent) -> Unit,
) {
    // The list item takes weight 1f, so it fills whatever width the delete button leaves. The
    // button keeps its own size at the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both selection flags are fixed to false, so rows here never show a selected look. The
        // edit event carries both words, so the pair is identified by its content rather than its
        // position, matching the list key.
        ManagedListItem(
            title = row.recognizedWord,
            selectedForApply = false,
            selectedInActionMode = false,
            modifier = Modifier
                .weight(1f)
                .clickable(
                    onClickLabel = stringResource(Res.string.dialog_action_edit),
                    onClick = {
                        onEvent(MemorizeUiEvent.StartEditSpeechSubstitution(row.recognizedWord, row.substitution))
                    },
                ),
            detail = row.substitution,
        )
        // Delete also names the pair by both words and sends its event at once. This row shows no
        // confirmation before the event goes out.
        SquareIconButton(
            onClick = { onEvent(MemorizeUiEvent.DeleteSpeechSubstitution(row.recognizedWord, row.substitution)) },
            imageVector = FenvoVanIcons.delete,
            contentDescription = stringResource(Res.string.memorize_delete_cd),
            modifier = Modifier.padding(end = dialogHorizontalPadding()),
        )
    }
}
