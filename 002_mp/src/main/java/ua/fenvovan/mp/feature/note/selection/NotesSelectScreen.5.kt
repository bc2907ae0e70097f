package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.StandardDialog
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownCheckableMenuItem
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenuItem
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.note.FolderOrNoteEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_show_template
import ua.fenvovan.mp.shared.generated.resources.action_use_as_template
import ua.fenvovan.mp.shared.generated.resources.notes_browser_delete_folder_confirm
import ua.fenvovan.mp.shared.generated.resources.notes_browser_delete_note_confirm
import ua.fenvovan.mp.shared.generated.resources.notes_select_delete_confirm_many

@Composable
private fun NotesSelectDeleteConfirmDialog(
    confirm: NotesSelectDeleteConfirm,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // One selected entry gets a message naming it, worded by whether it is a folder or a note. Any
    // other count, including zero, uses the plural message with the count.
    val message = if (confirm.entries.size == 1) {
        // single() cannot throw here because the size was just checked to be exactly 1.
        when (val entry = confirm.entries.single()) {
            is FolderOrNoteEntry.Folder ->
                stringResource(Res.string.notes_browser_delete_folder_confirm, entry.name)
            is FolderOrNoteEntry.NoteEntry ->
                stringResource(Res.string.notes_browser_delete_note_confirm, entry.name)
        }
    } else {
        stringResource(Res.string.notes_select_delete_confirm_many, confirm.entries.size)
    }

    // Keyed on onEvent so the same dismiss lambda is reused across recompositions until the event
    // handler changes.
    val dismiss = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissDeleteConfirm) } }
    AppAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { DeleteConfirmPrimaryButton(onEvent) },
        dismissButton = { DeleteConfirmSecondaryButton(onEvent) },
        text = { DeleteConfirmMessageText(message) },
    )
}

@Composable
fun NotesMoveToFolderDialog(
    dialog: NotesSelectMoveDialogState,
    title: String,
    onFilterChanged: (String) -> Unit,
    onFolderClicked: (String) -> Unit,
    onNavigateUp: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    StandardDialog(
        onDismiss = onDismiss,
        content = { moveToFolderDialogContent(title, dialog, onFilterChanged, onNavigateUp, onFolderClicked, colors, onDismiss, onConfirm) },
    )
}

/** Template items of the notes selection overflow menu. */
@Composable
internal fun ColumnScope.NotesSelectTemplateMenuItems(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    val useAsTemplate = state.isCurrentTemplate

    // The check mark reflects isCurrentTemplate, and the item is disabled whenever canOpen is
    // false.
    InterfaceDropdownCheckableMenuItem(
        text = { Text(stringResource(Res.string.action_use_as_template)) },
        checked = useAsTemplate,
        onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.ToggleUseAsTemplate) } },
        enabled = state.canOpen,
    )
    // Enabled by canShowTemplate alone, independent of whether the current note is marked as the
    // template.
    InterfaceDropdownMenuItem(
        text = { Text(stringResource(Res.string.action_show_template)) },
        onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.ShowTemplate) } },
        enabled = state.canShowTemplate,
    )
}
