package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTabRow

// Edit mode body: the style name section, the edit page tabs and the undo and redo actions.
@Composable
private fun editStateContent(
    state: AppearanceStyleState,
    onEvent: (AppearanceStyleUiEvent) -> Unit,
) {
    // Outside EDIT mode this renders nothing.
    if (state.screen != AppearanceStyleScreenMode.EDIT) return
    val editState = state.editState
    val selectedEntry = state.selectedEntry
    Column(modifier = Modifier.fillMaxWidth()) {
        // The name section shows only when an entry is selected. Generation needs both
        // canGenerateAppearance and canRename.
        if (selectedEntry != null) {
            AppearanceStyleEditNameSection(
                state.editingStyleName,
                remember(onEvent) { { name -> onStyleNameChanged(onEvent, name) } },
                state.isEditingNameValid,
                selectedEntry.canRename,
                state.canGenerateAppearance && selectedEntry.canRename,
                remember(onEvent) { { onEvent(AppearanceStyleUiEvent.ShowGenerationDialog) } },
            )
        }
        // The tabs always show in edit mode. The undo actions are left out while editState is
        // null.
        TaskDialogTabRow(
            tabs = AppearanceStyleEditPage.entries,
            selectedTab = state.selectedEditPage,
            onTabSelected = remember(onEvent) { { page -> onEditPageSelected(onEvent, page) } },
            title = { page -> stringResource(page.titleRes()) },
            trailingActions = {
                if (editState != null) {
                    // The remember keys include editState so each callback is rebuilt for the
                    // current snapshot. undo, redo and undoToHistoryIndex are computed from the
                    // captured state and sent back as EditStateChanged; a stale capture would
                    // compute them from an older history.
                    AppearanceStyleEditUndoActions(
                        editState,
                        remember(onEvent, editState) { { onEvent(AppearanceStyleUiEvent.EditStateChanged(editState.undo())) } },
                        remember(onEvent, editState) { { onEvent(AppearanceStyleUiEvent.EditStateChanged(editState.redo())) } },
                        remember(onEvent, editState) {
                            { index ->
                                onEvent(AppearanceStyleUiEvent.EditStateChanged(editState.undoToHistoryIndex(index)))
                            }
                        },
                    )
                }
            },
        )
    }
}

private fun onStyleNameSelected(
    onEvent: (AppearanceStyleUiEvent) -> Unit,
    name: String,
) {
    onEvent(AppearanceStyleUiEvent.SelectStyleName(name))
}
