package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.annotations_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.message_cannot_move_already_exist
import ua.fenvovan.mp.shared.generated.resources.ok
import ua.fenvovan.mp.shared.generated.resources.title_open_notes

/**
 * With 3 of 12 listed items selected, the title reads "3 / 12"; otherwise it shows the fixed
 * open-notes title.
 */
@Composable
private fun notesSelectScreenHeader(
    state: NotesSelectUiState,
    onDismiss: () -> Unit,
    onEvent: (NotesSelectUiEvent) -> Unit
) {
    // In selection mode the title shows how many of the listed items are selected.
    val title = if (state.selectionMode) {
        "${state.selectedRelativePaths.size} / ${state.items.size}"
    } else {
        stringResource(Res.string.title_open_notes)
    }

    // Leaving selection mode is its own event, separate from onDismiss, which closes the whole
    // dialog.
    TaskDialogTitleHeader(
        title = title,
        onDismiss = onDismiss,
        isSelectionMode = state.selectionMode,
        onExitSelection = { onEvent(NotesSelectUiEvent.ExitSelection) },
        selectionDismissContentDescription = stringResource(Res.string.annotations_exit_selection_cd)
    ) {
        notesSelectScreenContent(
            state = state,
            onEvent = onEvent
        )
    }
}

@Composable
private fun notesSelectScreenFilterBar(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit
) {
    // Filter, nesting and navigation values all come from state; the bar only reports user changes
    // back as events.
    NotesFolderBrowserBar(
        filterText = state.filterText,
        countLabel = state.countLabel,
        folderPathLabel = state.folderPathLabel,
        showNested = state.showNested,
        canNavigateUp = state.canNavigateUp,
        onFilterTextChanged = { value ->
            onEvent(NotesSelectUiEvent.FilterTextChanged(value))
        },
        onShowNestedChanged = { value ->
            onEvent(NotesSelectUiEvent.ShowNestedChanged(value))
        },
        onNavigateUp = {
            onEvent(NotesSelectUiEvent.NavigateUp)
        }
    )
}

@Composable
private fun notesSelectScreenBottomBar(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit
) {
    NotesSelectBottomBar(
        state = state,
        onEvent = onEvent
    )
}

/**
 * The ColumnScope receiver means this can only be called from inside a Column-style layout.
 */
@Composable
private fun ColumnScope.notesSelectBodyContent(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit
) {
    NotesSelectBody(
        state = state,
        onEvent = onEvent
    )
}

@Composable
private fun moveConflictDismissButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    // The button sends DismissMoveConflict and nothing else, so the move is not retried from here.
    PrimaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.DismissMoveConflict) }
    ) {
        Text(stringResource(Res.string.ok))
    }
}

@Composable
private fun moveConflictMessage(state: NotesSelectUiState, colors: InterfaceStyleColors) {
    // Each conflicting path goes on its own line inside the one formatted message, so three
    // conflicts give three lines.
    Text(
        text = stringResource(
            Res.string.message_cannot_move_already_exist,
            state.moveConflictPaths.joinToString(separator = "\n")
        ),
        color = colors.foreground
    )
}
