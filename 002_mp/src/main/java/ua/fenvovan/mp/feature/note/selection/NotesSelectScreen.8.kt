package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.InterfaceOutlinedTextField
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.button_create
import ua.fenvovan.mp.shared.generated.resources.notes_browser_rename

@Composable
private fun NamePromptConfirmButton(
    prompt: NotesSelectNamePrompt,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // Clicks only send the event, and the button stays disabled while the prompt reports it cannot
    // be confirmed.
    PrimaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.ConfirmNamePrompt) },
        enabled = prompt.canConfirm,
    ) {
        Text(
            when (prompt) {
                is NotesSelectNamePrompt.CreateNote,
                is NotesSelectNamePrompt.CreateFolder,
                -> stringResource(Res.string.button_create)
                is NotesSelectNamePrompt.Rename -> stringResource(Res.string.notes_browser_rename)
            },
        )
    }
}

@Composable
private fun NamePromptDismissButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.DismissNamePrompt) },
    ) { Text(cancelNamePromptLabel()) }
}

@Composable
private fun NamePromptTitle(title: String) {
    StandardDialogTitle(title, Modifier, false)
}

@Composable
private fun NamePromptTextField(
    prompt: NotesSelectNamePrompt,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // The field shows only prompt.draftName, so typed text appears once the NameDraftChanged event
    // has updated the prompt state.
    InterfaceOutlinedTextField(
        value = prompt.draftName,
        onValueChange = { onEvent(NotesSelectUiEvent.NameDraftChanged(it)) },
        label = { Text(namePromptFieldLabel()) },
        singleLine = true,
    )
}

@Composable
private fun DeleteConfirmButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    DestructiveActionButton(onClick = { onEvent(NotesSelectUiEvent.ConfirmDeleteSelected) }) {
        Text(deleteButtonLabel())
    }
}

@Composable
private fun DeleteDismissButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    SecondaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.DismissDeleteConfirm) },
    ) { Text(cancelDeleteLabel()) }
}

@Composable
private fun DeleteConfirmMessage(message: String) = Text(message)

// Callback that ignores the new value.
private fun noOpBooleanCallback(value: Boolean) = Unit

/**
 * Lists the move dialog's folders, keyed by their relative paths.
 */
private fun LazyListScope.notesMoveToFolderItems(
    dialog: NotesSelectMoveDialogState,
    onFolderClicked: (FolderOrNoteEntry.Folder) -> Unit,
    colors: InterfaceStyleColors,
) {
    // Read once so the items and each item's content use the same list.
    val folders = dialog.folders
    // Keys are the folders' relative paths, so two folders with the same relative path would give
    // duplicate keys, which the lazy list rejects at runtime.
    itemsIndexed(
        items = folders,
        key = { _, folder: FolderOrNoteEntry.Folder -> folder.relativePath },
        itemContent = notesMoveFolderItem(folders, onFolderClicked, dialog, colors),
    )
}
