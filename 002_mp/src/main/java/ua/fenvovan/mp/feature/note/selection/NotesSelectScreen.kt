package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.notes_select_move_title

@Composable
fun NotesSelectScreen(
    state: NotesSelectUiState,
    hostSize: IntSize,
    onEvent: (NotesSelectUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val bodyPadding = dialogListBodyPadding()
    // Back closes the topmost open dialog first, then leaves selection mode, then dismisses the screen.
    val handleBack = remember(state, onEvent, onDismiss) {
        {
            // The checks read the captured state. Because remember is keyed on state, this lambda
            // is rebuilt on every state change and never sees a stale dialog flag.
            when {
                state.moveDialog != null -> onEvent(NotesSelectUiEvent.DismissMoveDialog)
                state.deleteConfirm != null -> onEvent(NotesSelectUiEvent.DismissDeleteConfirm)
                state.namePrompt != null -> onEvent(NotesSelectUiEvent.DismissNamePrompt)
                state.selectionMode -> onEvent(NotesSelectUiEvent.ExitSelection)
                else -> onDismiss()
            }
        }
    }

    TaskDialogScaffold(
        hostSize,
        handleBack,
        bodyPadding = bodyPadding,
        title = { NotesSelectScreenContent1(state, onDismiss, onEvent) },
        actions = { NotesSelectScreenContent2(state, onEvent) },
        bottomBar = { NotesSelectScreenContent3(state, onEvent) },
    ) {
        NotesSelectScreenContent4(state, onEvent, this)
    }

    // Dialogs are composed in the reverse of the Back order, so the one Back closes first is
    // composed last. Each shows only while its state field is non-null.
    state.namePrompt?.let { prompt ->
        NotesSelectNamePromptDialog(prompt = prompt, onEvent = onEvent)
    }
    state.deleteConfirm?.let { confirm ->
        NotesSelectDeleteConfirmDialog(confirm = confirm, onEvent = onEvent)
    }
    state.moveDialog?.let { moveDlg ->
        val moveTitle = stringResource(Res.string.notes_select_move_title, moveDlg.itemCount)
        // Keyed on onEvent so the dialog gets the same callback instances across recompositions
        // until onEvent itself changes.
        val moveNameChanged = remember(onEvent) { { v: String -> onEvent(NotesSelectUiEvent.MoveNameChanged(v)) } }
        val moveFolderChanged = remember(onEvent) { { v: String -> onEvent(NotesSelectUiEvent.MoveFolderChanged(v)) } }
        val moveNavigateUp = remember(onEvent) { { onEvent(NotesSelectUiEvent.MoveNavigateUp) } }
        val moveConfirm = remember(onEvent) { { onEvent(NotesSelectUiEvent.ConfirmMove) } }
        val moveCancel = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissMoveDialog) } }
        NotesMoveToFolderDialog(
            dialog = moveDlg,
            title = moveTitle,
            onNameChanged = moveNameChanged,
            onFolderChanged = moveFolderChanged,
            onNavigateUp = moveNavigateUp,
            onConfirm = moveConfirm,
            onCancel = moveCancel,
        )
    }

    // The conflict alert stays open while any conflicting path remains; an empty list hides it.
    if (state.moveConflictPaths.isNotEmpty()) {
        val dismissConflict = remember(onEvent) { { onEvent(NotesSelectUiEvent.DismissMoveConflict) } }
        AppAlertDialog(
            onDismiss = dismissConflict,
            confirmButton = { NotesSelectScreenContent5(onEvent) },
            title = { NotesSelectMoveConflictTitle() },
            text = { NotesSelectScreenContent6(state, colors) },
        )
    }
}

@Composable
private fun NotesSelectBody(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    // Passing the BoxWithConstraints scope lets the content read the incoming size constraints.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        NotesSelectBodyContent(state, onEvent, this)
    }
}

private const val DIVIDER_RESET_VISIBLE_MS = 2_000L
