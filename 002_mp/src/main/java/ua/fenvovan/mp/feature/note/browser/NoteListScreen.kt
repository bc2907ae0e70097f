/*
 * Renders a notes browser list from a NoteListUiState and reports every user action back through
 * the single onEvent callback. Apart from the list's scroll position, it holds no state of its
 * own. Tapping a row emits a folder or note click, and a long press emits EntryLongPressed with
 * the whole entry. Each of the three optional state fields entryActions, namePrompt and
 * deleteConfirm shows its own dialog while it is non-null. Dialogs open and close only when the
 * caller changes state in response to the emitted events; their buttons just send events such as
 * StartRenameFromActions or ConfirmDelete.
 */
package ua.fenvovan.mp.feature.note.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_collection_name
import ua.fenvovan.mp.shared.generated.resources.cancel
import ua.fenvovan.mp.shared.generated.resources.delete
import ua.fenvovan.mp.shared.generated.resources.notes_browser_rename
import ua.fenvovan.mp.shared.generated.resources.ok
import ua.fenvovan.mp.shared.generated.resources.notes_browser_create_folder
import ua.fenvovan.mp.shared.generated.resources.notes_browser_create_note
import ua.fenvovan.mp.shared.generated.resources.notes_browser_delete_folder_confirm
import ua.fenvovan.mp.shared.generated.resources.notes_browser_delete_note_confirm
import ua.fenvovan.mp.shared.generated.resources.notes_browser_rename_title

@Composable
fun NoteListScreen(
    state: NoteListUiState,
    onEvent: (NoteListUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition, so every row is drawn with the same foreground color.
    val styleColors = interfaceStyleColors()
    Box(modifier = modifier.fillMaxSize()) {
        // While loading, neither the list nor the scrollbar is composed, leaving an empty box. The
        // dialogs below sit outside this branch and can still appear.
        if (!state.isLoading) {
            // Remembered inside the branch, so the scroll position lives only while not loading.
            // When isLoading turns true, this state leaves composition and is forgotten, and the
            // list starts again at the top afterwards.
            val listState = rememberLazyListState()
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // Row keys come from entryKey so Compose keeps each row's identity when the list
                // changes. LazyColumn rejects duplicate keys, so keys must be unique within
                // state.entries. On tap, a folder is reported by its relativePath and a note by
                // its path object.
                items(state.entries, key = { entry -> entry.entryKey() }) { entry ->
                    Text(
                        text = entry.name,
                        style = MaterialTheme.typography.bodyLarge,
                        color = styleColors.foreground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .nonFocusableCombinedClickable(
                                onClick = {
                                    when (val clickedEntry = entry) {
                                        is FolderOrNoteEntry.Folder ->
                                            onEvent(NoteListUiEvent.FolderClicked(clickedEntry.relativePath))

                                        is FolderOrNoteEntry.NoteEntry ->
                                            onEvent(NoteListUiEvent.NoteClicked(clickedEntry.path))
                                    }
                                },
                                onLongClick = { onEvent(NoteListUiEvent.EntryLongPressed(entry)) },
                            )
                            .padding(vertical = UiDimensions.spaceSm),
                    )
                }
            }
            // Shares listState with the LazyColumn so it follows the same scroll position. Placed
            // after the list in the Box, it is drawn on top of it.
            LazyListScrollBar(
                state = listState,
            )
        }
    }

    // Each of these three checks is independent. If the state has several dialog fields set at
    // once, each of those dialogs is composed, so choosing which one shows is left to whoever
    // builds the state.
    state.entryActions?.let { entry ->
        NotesEntryActionsDialog(
            entry = entry,
            onRename = { onEvent(NoteListUiEvent.StartRenameFromActions) },
            onDelete = { onEvent(NoteListUiEvent.StartDeleteFromActions) },
            onDismiss = { onEvent(NoteListUiEvent.DismissEntryActions) },
        )
    }

    // The typed text lives in state: each edit is sent as NameDraftChanged, and the field displays
    // prompt.draftName. The field therefore changes only after the caller updates namePrompt.
    state.namePrompt?.let { prompt ->
        NotesNamePromptDialog(
            prompt = prompt,
            onNameChanged = { onEvent(NoteListUiEvent.NameDraftChanged(it)) },
            onConfirm = { onEvent(NoteListUiEvent.ConfirmNamePrompt) },
            onDismiss = { onEvent(NoteListUiEvent.DismissNamePrompt) },
        )
    }

    // Confirming or dismissing only emits an event; the delete itself and the closing of this
    // dialog depend on how the caller handles that event.
    state.deleteConfirm?.let { confirm ->
        NotesDeleteConfirmDialog(
            confirm = confirm,
            onConfirm = { onEvent(NoteListUiEvent.ConfirmDelete) },
            onDismiss = { onEvent(NoteListUiEvent.DismissDeleteConfirm) },
        )
    }
}

@Composable
private fun NotesEntryActionsDialog(
    entry: FolderOrNoteEntry,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only notes get a Rename button, so a folder's dialog offers just delete and cancel.
    val canRename = entry is FolderOrNoteEntry.NoteEntry
    // The cancel button fills the confirmButton slot and the actions sit in the text body, so no
    // dismissButton is passed here. Tapping outside and pressing cancel both call onDismiss.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SecondaryActionButton(onClick = onDismiss) {
                EntryDismissLabel()
            }
        },
        title = { StandardDialogTitle(entry.name, Modifier, false) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceSm)) {
                if (canRename) {
                    SecondaryActionButton(
                        onClick = onRename,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        RenameLabel()
                    }
                }
                DestructiveActionButton(
                    onClick = onDelete,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    DeleteLabel()
                }
            }
        },
    )
}

@Composable
private fun NotesNamePromptDialog(
    prompt: NoteListNamePrompt,
    onNameChanged: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The when covers the three prompt kinds with no else branch, so adding a new
    // NoteListNamePrompt subtype requires a matching title here.
    val title = when (prompt) {
        is NoteListNamePrompt.CreateNote -> stringResource(Res.string.notes_browser_create_note)
        is NoteListNamePrompt.CreateFolder -> stringResource(Res.string.notes_browser_create_folder)
        is NoteListNamePrompt.Rename -> stringResource(Res.string.notes_browser_rename_title)
    }
    // OK stays disabled unless prompt.canConfirm is true, and that value comes with the prompt
    // from the state. Cancel and an outside tap both emit DismissNamePrompt.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryActionButton(onClick = onConfirm, enabled = prompt.canConfirm) {
                PromptConfirmLabel()
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                PromptDismissLabel()
            }
        },
        title = { StandardDialogTitle(title, Modifier, false) },
        text = {
            InterfaceOutlinedTextField(
                value = prompt.draftName,
                onValueChange = onNameChanged,
                modifier = Modifier.fillMaxWidth(),
                label = { NamePromptLabel() },
                singleLine = true,
            )
        },
    )
}

@Composable
private fun NotesDeleteConfirmDialog(
    confirm: NoteListDeleteConfirm,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The entry name carried by confirm is passed as the format argument of the localized message,
    // so note and folder confirmations differ only in their wording.
    val message = when (confirm) {
        is NoteListDeleteConfirm.Note -> stringResource(Res.string.notes_browser_delete_note_confirm, confirm.name)
        is NoteListDeleteConfirm.Folder -> stringResource(Res.string.notes_browser_delete_folder_confirm, confirm.name)
    }
    // No title is passed, so the message text is the dialog's only content besides the two
    // buttons.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            DestructiveActionButton(onClick = onConfirm) {
                DeleteConfirmLabel()
            }
        },
        dismissButton = {
            SecondaryActionButton(onClick = onDismiss) {
                DeleteDismissLabel()
            }
        },
        text = { Text(message) },
    )
}

// Stable list key, distinct for folders and for notes of either format.
private fun FolderOrNoteEntry.entryKey(): String {
    // Example: a folder at relativePath "a/b" gets "folder:a/b". A note whose
    // normalizedRelativePath is "a/n" gets "note:a/n:true" when isHtml is set and "note:a/n:false"
    // otherwise, so two notes at one path but in different formats don't collide.
    return when (this) {
        is FolderOrNoteEntry.Folder -> "folder:$relativePath"
        is FolderOrNoteEntry.NoteEntry -> "note:${path.normalizedRelativePath}:${path.isHtml}"
    }
}

// Button and field labels of the dialogs above.
@Composable
private fun EntryDismissLabel() = Text(stringResource(Res.string.cancel))

@Composable
private fun RenameLabel() = Text(stringResource(Res.string.notes_browser_rename))

@Composable
private fun DeleteLabel() = Text(stringResource(Res.string.delete))

@Composable
private fun PromptConfirmLabel() = Text(stringResource(Res.string.ok))

@Composable
private fun PromptDismissLabel() = Text(stringResource(Res.string.cancel))

/**
 * The name field's label uses the annotations_collection_name string, the same one for creating
 * notes, creating folders and renaming.
 */
@Composable
private fun NamePromptLabel() = Text(stringResource(Res.string.annotations_collection_name))

/**
 * Uses the same delete string as the action dialog's delete button, so both steps of a deletion
 * show the same word.
 */
@Composable
private fun DeleteConfirmLabel() = Text(stringResource(Res.string.delete))

@Composable
private fun DeleteDismissLabel() = Text(stringResource(Res.string.cancel))
