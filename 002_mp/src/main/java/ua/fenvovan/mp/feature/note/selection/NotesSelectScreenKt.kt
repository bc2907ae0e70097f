/*
 * Composables for the notes selection dialog's header, toolbar, filter bar, bottom bar, body and
 * move-conflict message. Each one reads values from a NotesSelectUiState and holds no state of its
 * own. User actions become NotesSelectUiEvent values passed to onEvent, so any visible change
 * appears only after the state holder sends back a new state. The header holds the toolbar, and
 * state.selectionMode switches the title, the close action and the set of toolbar buttons
 * together.
 */
package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownMenu
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_notes_delete
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.item_notes_move
import ua.fenvovan.mp.shared.generated.resources.item_notes_rename
import ua.fenvovan.mp.shared.generated.resources.notes_browser_create_note_cd
import ua.fenvovan.mp.shared.generated.resources.notes_select_overflow_cd
import ua.fenvovan.mp.shared.generated.resources.button_create_folder
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.annotations_exit_selection_cd
import ua.fenvovan.mp.shared.generated.resources.message_cannot_move_already_exist
import ua.fenvovan.mp.shared.generated.resources.ok
import ua.fenvovan.mp.shared.generated.resources.title_open_notes

// Toolbar actions of the notes selection screen: rename, move and delete while notes are
// selected, and otherwise the create note and create folder actions plus the overflow menu.
@Composable
internal fun notesSelectScreenContent(state: NotesSelectUiState, onEvent: (NotesSelectUiEvent) -> Unit) {

    // Read once so that every button in both modes gets the same colour.
    val tint = selectionModeAwareContentColor()
    if (state.selectionMode) {
        // Rename needs exactly one target, so with three selected paths only move and delete
        // appear.
        if (state.selectedRelativePaths.size == 1) {
            SquareIconButton(
                onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartRenameSelected) } },
                imageVector = FenvoVanIcons.edit,
                contentDescription = stringResource(Res.string.item_notes_rename),
                tint = tint,
            )
        }
        // Move and delete are shown whatever the selection size, because they act on the whole
        // selection.
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartMoveSelected) } },
            imageVector = FenvoVanIcons.driveFileMove,
            contentDescription = stringResource(Res.string.item_notes_move),
            tint = tint,
        )
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.RequestDeleteSelected) } },
            imageVector = FenvoVanIcons.delete,
            contentDescription = stringResource(Res.string.item_notes_delete),
            tint = tint,
        )
    } else {
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartCreateNote) } },
            imageVector = FenvoVanIcons.add,
            contentDescription = stringResource(Res.string.notes_browser_create_note_cd),
            tint = tint,
        )
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartCreateFolder) } },
            imageVector = FenvoVanIcons.createNewFolder,
            contentDescription = stringResource(Res.string.button_create_folder),
            tint = tint,
        )

        // The Box lets the dropdown position itself against the overflow button.
        Box(modifier = Modifier) {
            SquareIconButton(
                onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.OverflowMenuExpanded) } },
                imageVector = FenvoVanIcons.moreVertical,
                contentDescription = stringResource(Res.string.notes_select_overflow_cd),
                tint = tint,
            )
            // Visibility comes only from state.overflowMenuExpanded, so the menu opens once the
            // state holder sets that flag in answer to OverflowMenuExpanded.
            InterfaceDropdownMenu(
                expanded = state.overflowMenuExpanded,
                onDismissRequest = remember(onEvent) { { onEvent(NotesSelectUiEvent.OverflowMenuDismissed) } },
            ) {
                // The menu items get the full state and onEvent, so their clicks go through the
                // same event path as the toolbar buttons.
                NotesSelectTemplateMenuItems(state = state, onEvent = onEvent)
            }
        }

    }
}

@Composable
internal fun notesSelectScreenHeader(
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

    TaskDialogTitleHeader(
        title = title,
        onDismiss = if (state.selectionMode) ({ onEvent(NotesSelectUiEvent.ExitSelection) }) else onDismiss,
        closeContentDescription = if (state.selectionMode) stringResource(Res.string.annotations_exit_selection_cd) else stringResource(Res.string.dialog_close),
    ) {
        // The toolbar sits in the header's trailing content, so it follows the same selectionMode
        // switch as the title.
        notesSelectScreenContent(
            state = state,
            onEvent = onEvent
        )
    }
}

@Composable
internal fun notesSelectScreenFilterBar(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit
) {
    // The bar gets only values and callbacks. Typed text shows only after the state holder stores
    // it in filterText in answer to FilterTextChanged.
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
internal fun notesSelectScreenBottomBar(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit
) {
    // This only passes state and onEvent through, so all bottom bar behaviour stays in
    // NotesSelectBottomBar.
    NotesSelectBottomBar(
        state = state,
        onEvent = onEvent
    )
}

@Composable
internal fun ColumnScope.notesSelectBodyContent(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit
) {
    // Because it is a ColumnScope extension, this can only be called inside a Column, and
    // NotesSelectBody runs in that scope.
    NotesSelectBody(
        state = state,
        onEvent = onEvent
    )
}

@Composable
internal fun moveConflictDismissButton(onEvent: (NotesSelectUiEvent) -> Unit) {
    // Clicking only sends DismissMoveConflict. Closing the conflict message is left to the state
    // holder.
    PrimaryActionButton(
        onClick = { onEvent(NotesSelectUiEvent.DismissMoveConflict) }
    ) {
        Text(stringResource(Res.string.ok))
    }
}

@Composable
internal fun moveConflictMessage(state: NotesSelectUiState, colors: InterfaceStyleColors) {
    // Each conflicting path goes on its own line in the message argument, so ["a/x", "b/y"]
    // becomes "a/x\nb/y". An empty list inserts an empty string.
    Text(
        text = stringResource(
            Res.string.message_cannot_move_already_exist,
            state.moveConflictPaths.joinToString(separator = "\n")
        ),
        color = colors.foreground
    )
}
