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
import ua.fenvovan.mp.shared.generated.resources.item_notes_move
import ua.fenvovan.mp.shared.generated.resources.item_notes_rename
import ua.fenvovan.mp.shared.generated.resources.notes_browser_create_note_cd
import ua.fenvovan.mp.shared.generated.resources.notes_select_overflow_cd
import ua.fenvovan.mp.shared.generated.resources.button_create_folder

// Toolbar actions of the notes selection screen: rename, move and delete while notes are
// selected, and otherwise the create note and create folder actions plus the overflow menu.
@Composable
private fun notesSelectScreenContent(state: NotesSelectUiState, onEvent: (NotesSelectUiEvent) -> Unit) {

    // One tint, read once and shared by every button, keeps them matching in and out of selection
    // mode.
    val tint = selectionModeAwareContentColor()
    // Each click lambda is remembered with onEvent as key, so the same instance is passed on every
    // recomposition until onEvent changes.
    if (state.selectionMode) {
        // Rename applies to a single item, so its button appears only when exactly one path is
        // selected; with none or several, only move and delete are offered.
        if (state.selectedRelativePaths.size == 1) {
            SquareIconButton(
                onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartRenameSelected) } },
                icon = FenvoVanIcons.edit,
                contentDescription = stringResource(Res.string.item_notes_rename),
                tint = tint,
            )
        }
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartMoveSelected) } },
            icon = FenvoVanIcons.driveFileMove,
            contentDescription = stringResource(Res.string.item_notes_move),
            tint = tint,
        )
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.RequestDeleteSelected) } },
            icon = FenvoVanIcons.delete,
            contentDescription = stringResource(Res.string.item_notes_delete),
            tint = tint,
        )
    } else {
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartCreateNote) } },
            icon = FenvoVanIcons.add,
            contentDescription = stringResource(Res.string.notes_browser_create_note_cd),
            tint = tint,
        )
        SquareIconButton(
            onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.StartCreateFolder) } },
            icon = FenvoVanIcons.createNewFolder,
            contentDescription = stringResource(Res.string.button_create_folder),
            tint = tint,
        )

        Box(modifier = Modifier) {
            SquareIconButton(
                onClick = remember(onEvent) { { onEvent(NotesSelectUiEvent.OverflowMenuExpanded) } },
                icon = FenvoVanIcons.moreVertical,
                contentDescription = stringResource(Res.string.notes_select_overflow_cd),
                tint = tint,
            )
            // The menu never opens by itself: the button and dismissal only send events, and
            // visibility follows state.overflowMenuExpanded once the state is updated.
            InterfaceDropdownMenu(
                expanded = state.overflowMenuExpanded,
                onDismissRequest = remember(onEvent) { { onEvent(NotesSelectUiEvent.OverflowMenuDismissed) } },
            ) {
                // The menu's content receiver is handed on as columnScope.
                notesSelectOverflowMenuContent(state = state, onEvent = onEvent, columnScope = this)
            }
        }

    }
}
